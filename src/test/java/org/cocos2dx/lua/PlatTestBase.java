/*
 * Robolectric fixture in which each test gets a fresh account server on port 18080, starts
 * AppActivity, waits for the SDK init and reads answers and logged events.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.plugins.CompleteCallback;
import org.cocos2dx.server.AccountServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// AppActivity's PlatUtils against the account server stand-in on the manifest's port
@RunWith(RobolectricTestRunner.class)
public abstract class PlatTestBase {

	AccountServer server;
	ActivityController<AppActivity> activity;
	PlatUtils pu;

	@Before
	public void startServer() throws Exception {
		ShadowLog.stream = System.out;
		server = new AccountServer(18080);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// starts AppActivity and waits for the SDK init's answer
	String start() {
		// setup takes the activity through create, start and resume, so onCreate has built
		// PlatUtils before the getter runs.
		activity = Robolectric.buildActivity(AppActivity.class).setup();
		pu = AppActivity.getPlatUtils();
		Cb init = new Cb();
		pu.setSdkInitCallback(init);
		return init.await();
	}

	String startOk() {
		assertEquals("ok", start());
		return pu.getAccountHistory();
	}

	/**
	 * Matches the text of logEvent lines, so a space after the colon in the JSON would stop a
	 * count.
	 */
	static long events(String type) {
		return ShadowLog.getLogsForTag("logEvent").stream().filter(l -> l.msg.contains("\"event_type\":\"" + type + "\"")).count();
	}

	// keeps each answer; await runs the main looper until one comes
	static class Cb extends CompleteCallback {
		/**
		 * The queue hands answers from other threads, such as the GL thread, over to the test
		 * thread.
		 */
		final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
		volatile String thread;

		@Override
		public void run() {
			thread = Thread.currentThread().getName();
			// String.valueOf turns null data into the text "null", which some assertions expect.
			answers.add(String.valueOf(data));
		}

		String await() {
			try {
				// Runs up to 1000 rounds of pending main-looper work, each followed by a 10 ms
				// wait, so it gives up after about 10 seconds.
				for(int n = 0; n < 1000; n++) {
					ShadowLooper.idleMainLooper();
					String s = answers.poll(10, TimeUnit.MILLISECONDS);
					if(s != null) {
						return s;
					}
				}
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			fail("no answer");
			return null;
		}
	}
}
