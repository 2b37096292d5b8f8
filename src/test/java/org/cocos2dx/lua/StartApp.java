package org.cocos2dx.lua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The README's start, not a test: AppActivity under Robolectric, its host here, against the account
// server stand-in already running on the manifest's port, with the app's log printed.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(AppActivity.class).setup();
		PlatUtils pu = AppActivity.getPlatUtils();
		PlatTestBase.Cb cb = new PlatTestBase.Cb();
		pu.setSdkInitCallback(cb);
		System.out.println("SDK init: " + cb.await());
		System.out.println("accounts: " + pu.getAccountHistory());
		pu.login(1, cb, new PlatTestBase.Cb());
		System.out.println("guest login: " + cb.await());
		System.out.println("accounts: " + pu.getAccountHistory());
	}
}
