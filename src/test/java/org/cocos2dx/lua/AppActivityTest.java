/*
 * Checks SDK initialisation against the account server: first and repeated starts, a start with
 * the server down, re-initialising and switching servers.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.cocos2dx.server.AccountServer;
import org.junit.Test;

public class AppActivityTest extends PlatTestBase {

	@Test
	public void startInitsSdkAndCountsInitTimes() {
		assertEquals("", startOk());
		assertEquals(1, events("device_init"));
		Cb login = new Cb();
		pu.login(1, login, new Cb());
		login.await();
		String gameid = pu.GetGameID();

		// A second start reports the guest from the first run and counts two inits in shared
		// preferences.
		assertEquals(gameid + "#null", startOk());
		assertEquals(2, pu.getContext().getSharedPreferences("d2eam_sdk", Context.MODE_PRIVATE).getInt("init_times", 0));
		assertEquals(gameid, pu.GetGameID());
	}

	@Test
	public void initWithoutServerFailsAndPostAnswersWithoutThePayUrl() throws Exception {
		server.stop();
		assertEquals("failed", start());
		// A new server on the same port knows no earlier guid, so it answers 2008. The GET answer
		// arrives on the GL thread.
		server = new AccountServer(18080);
		Cb get = new Cb();
		pu.HttpGetRequest("/del_GameID?guid=x", get, false);
		assertEquals("{\"ret\":2008,\"errinfo\":\"unknown guid\"}", get.await());
		assertEquals("GLThread", get.thread);
		Cb post = new Cb();
		// Init failed, so no pay url was received: the POST answers with null data and no order
		// reaches the server.
		pu.HttpPostRequest("/GenOrderId", "{}", post, true);
		assertEquals("null", post.await());
		assertTrue(server.orders.isEmpty());
	}

	@Test
	public void reInitAndOtherServer() throws Exception {
		startOk();
		Cb login = new Cb();
		pu.login(1, login, new Cb());
		login.await();
		Cb again = new Cb();
		pu.ReSdkInitCallback(again);
		assertEquals("ok", again.await());
		assertTrue(pu.getAccountHistory().endsWith("#null"));

		AccountServer other = new AccountServer(0);
		try {
			Cb init = new Cb();
			pu.resetSdkServerUrl("http://127.0.0.1:" + other.port());
			pu.setSdkInitCallback(init);
			assertEquals("ok", init.await());
			// The other server has no accounts for this device, so both the history and the gameid
			// come back empty.
			assertEquals("", pu.getAccountHistory());
			assertEquals("", pu.GetGameID());
		} finally {
			other.stop();
		}
	}
}
