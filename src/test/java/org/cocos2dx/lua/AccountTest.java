/*
 * Drives guest, named and channel sign-in through PlatUtils against the in-process account server.
 * It checks the answer tables, the local history string (gameid#name entries joined by @) and the
 * logged events.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends PlatTestBase {

	String guestLogin() {
		Cb login = new Cb();
		pu.login(1, login, new Cb());
		return login.await();
	}

	@Test
	public void guestLoginKeepsItsGameIdAndLogsEvents() {
		startOk();
		String table = guestLogin();
		String gameid = pu.GetGameID();
		String xgtoken = (String)pu.getModule("XGPush").callMethod("getToken");
		// The answer is a Lua-style table: the token is a 36-character lowercase UUID, xgtoken is
		// the push plugin's token and balanceId is one digit.
		assertTrue(table, table.matches("\\{userId = '" + gameid + "', platformId = '100001', token = '[-0-9a-f]{36}', xgtoken = '"
				+ xgtoken + "', userType = 1, balanceId = \\d\\}"));
		assertEquals(1, events("userid_prepare"));
		assertEquals(1, events("userid_login"));

		// A second guest login keeps the same gameid and a single history entry, and it logs the
		// first session's logout.
		assertTrue(guestLogin().startsWith("{userId = '" + gameid + "'"));
		assertEquals(gameid + "#null", pu.getAccountHistory());
		assertEquals(1, events("userid_logout"));
		activity.destroy();
		assertEquals(2, events("userid_logout"));
	}

	@Test
	public void createAccountThenLogIn() {
		startOk();
		Cb cb = new Cb();
		pu.createAccount("ann", "pw1", cb, new Cb());
		// Created accounts answer userType 4 and a balanceId of gameid mod 4 plus 1; for gameid
		// 100002, 100002 % 4 = 2, giving 3.
		assertTrue(cb.await().endsWith("userType = 4, balanceId = " + (Integer.parseInt(pu.GetGameID()) % 4 + 1) + "}"));
		String gameid = pu.GetGameID();
		pu.createAccount("ann", "pw2", cb, new Cb());
		assertEquals("{err=[[account ann is taken]]}", cb.await());
		pu.bindAccountLogin("ann", "pw2", cb, new Cb());
		assertEquals("{err=[[wrong password]]}", cb.await());
		pu.bindAccountLogin("ann", "pw1", cb, new Cb());
		assertTrue(cb.await().startsWith("{userId = '" + gameid + "'"));
		// Signing in by name makes that account the only history entry, with the gameid it was
		// created with.
		assertEquals(gameid + "#ann", pu.getAccountHistory());
	}

	@Test
	public void bindGuestAccount() {
		startOk();
		guestLogin();
		String gameid = pu.GetGameID();
		Cb cb = new Cb();
		pu.bindAccount("carl", "pw", cb);
		assertEquals("ok", cb.await());
		assertEquals(gameid + "#carl", pu.getAccountHistory());
		pu.bindAccount("dora", "pw", cb);
		// Binding made the guest a named account, so no guest is left to bind.
		assertEquals("no guest account to bind", cb.await());
	}

	@Test
	public void removeAccHistoryOnClientAndServer() {
		startOk();
		guestLogin();
		String guest = pu.GetGameID();
		Cb cb = new Cb();
		pu.createAccount("eve", "pw", cb, new Cb());
		cb.await();
		// Removing the current account drops it both locally and on the server: the guest becomes
		// current, and a re-init from the server still lacks it.
		pu.removeAccHistory(pu.GetGameID(), cb);
		assertEquals("ok", cb.await());
		assertEquals(guest + "#null", pu.getAccountHistory());
		assertEquals(guest, pu.GetGameID());
		pu.ReSdkInitCallback(cb);
		assertEquals("ok", cb.await());
		assertEquals(guest + "#null", pu.getAccountHistory());
	}

	@Test
	public void lastLoginFirstAndGuestBeyondFifthMovesToFifth() {
		startOk();
		pu.SortAccList("g5", "null");
		for(int n = 4; n >= 0; n--) {
			pu.SortAccList("a" + n, "acc" + n);
		}
		pu.SortAccList("x", "accx");
		// Worked order: after g5 and then a4 down to a0 the list is a0,a1,a2,a3,g5,a4, because the
		// guest was pushed to sixth place and moved back to fifth. Adding x pushes it to sixth
		// again, so it returns to fifth.
		assertEquals("x#accx@a0#acc0@a1#acc1@a2#acc2@g5#null@a3#acc3@a4#acc4", pu.getAccountHistory());
		pu.SortAccList("a4", "acc4");
		// Logging in as a4 again lifts it to the front, the guest again returns to fifth, and the
		// head of the list is the current gameid.
		assertEquals("a4#acc4@x#accx@a0#acc0@a1#acc1@g5#null@a2#acc2@a3#acc3", pu.getAccountHistory());
		assertEquals("a4", pu.GetGameID());
	}

	@Test
	public void checkLoginAcceptsOnlyTheCurrentSignIn() throws Exception {
		startOk();
		Cb sdk = new Cb();
		pu.platInstance.loginUseSdk(sdk, new Cb());
		JSONObject platData = sdk.json;
		Cb cb = new Cb();
		pu.doLogin(2, platData, "", "", cb);
		cb.await();
		pu.CheckLogin(platData, cb);
		assertEquals("{ret=1}", cb.await());
		// A changed retCode is refused, and once the server is stopped the check answers with a
		// fixed local error.
		pu.CheckLogin(new JSONObject(platData.toString()).put("retCode", "stale"), cb);
		assertEquals("{err=[[channel sign-in not valid]]}", cb.await());
		server.stop();
		pu.CheckLogin(platData, cb);
		assertEquals("{err=[[未知错误]]}", cb.await());
	}
}
