/*
 * Exercises the channel plugin through PlatUtils: channel sign-in and logout, pay with a server
 * order, the pay plugin list and the optional SDK features.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.plugins.IPayBase;
import org.cocos2dx.server.AccountServer;
import org.json.JSONObject;
import org.junit.Test;

public class ChannelTest extends PlatTestBase {

	/**
	 * The d2 object's fields are copied into the order, as the zone check below shows.
	 */
	static final String EXT = "{\"d2\":{\"zone\":\"east\"}}";

	@Test
	public void channelLoginAndSdkLogout() {
		startOk();
		Cb login = new Cb(), logout = new Cb();
		pu.login(2, login, logout);
		String table = login.await();
		// Channel logins answer userType 3 and store the channel user id, which starts with ch, as
		// the account name.
		assertTrue(table, table.startsWith("{userId = '" + pu.GetGameID() + "'") && table.contains(", userType = 3,"));
		assertTrue(pu.getAccountHistory().startsWith(pu.GetGameID() + "#ch"));
		// changeAccount makes the plugin fire the logout callback it was given at login.
		assertTrue(pu.changeAccount());
		assertEquals("changeAccount", logout.await());
		assertEquals(1, events("userid_logout"));
	}

	@Test
	public void paySignsInSendsTheOrderAndRetriesAnUnknownGuid() throws Exception {
		startOk();
		Cb cb = new Cb();
		assertTrue(pu.showPayView("PlatPay", 600, "gem60", "60 gems", "role7", 3, EXT, cb));
		// The first order on a server is ord1, and the stored order carries the channel name, the
		// price and the zone from jsonExt.
		assertEquals("{ret=0, orderId='ord1'}", cb.await());
		JSONObject order = server.orders.get(0);
		assertEquals("ChannelSdk", order.getString("payChannel"));
		assertEquals(600, order.getInt("price"));
		assertEquals("east", order.getString("zone"));

		server.stop();
		// The restarted server has forgotten the guid, so the order first gets 2008. PlatUtils
		// then re-inits once and retries, and the new server starts again at ord1.
		server = new AccountServer(18080);
		long inits = events("device_init");
		pu.showPayView("ChannelSdk", 100, "gem10", "10 gems", "role7", 3, EXT, cb);
		assertEquals("{ret=0, orderId='ord1'}", cb.await());
		assertEquals(inits + 1, events("device_init"));
	}

	@Test
	public void payPluginsAndOldPay() {
		startOk();
		assertEquals("PlatPay", pu.getPayPlugins());
		assertTrue(pu.isNeedPayWithOrder("PlatPay"));
		Cb cb = new Cb();
		pu.login(2, cb, new Cb());
		cb.await();
		assertTrue(pu.showPayViewOld("PlatPay", 600, "gem60", "60 gems", "role7", 3, EXT, cb));
		assertEquals("{ret=0}", cb.await());
		assertFalse(pu.showPayViewOld("XGPush", 600, "gem60", "60 gems", "role7", 3, EXT, cb));
	}

	@Test
	public void sdkFeaturesAnswerWhetherThePluginHasThem() {
		startOk();
		Cb cb = new Cb();
		assertTrue(pu.showUserCenter());
		assertTrue(pu.sharedMessage(1, "join me", "", cb));
		assertEquals("ok", cb.await());
		assertTrue(pu.submitGameInfo("level", "3"));
		assertTrue(pu.submitGameProblem("stuck"));
		assertTrue(pu.returnToLogin());
		assertTrue(pu.checkLoginInterface());
		// The channel plugin only inherits loginUseSdkEX from IPayBase, so it does not count as
		// supporting it.
		assertFalse(pu.checkValidate(IPayBase.class, pu.platInstance.getClass(), "loginUseSdkEX", cb, cb));

		pu.login(1, cb, new Cb());
		cb.await();
		// Exiting while a guest is signed in logs that guest's logout.
		assertTrue(pu.showExitView(cb));
		assertEquals(1, events("userid_logout"));
	}
}
