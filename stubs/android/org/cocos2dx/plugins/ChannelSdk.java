// Stand-in for the channel's sign-in and billing SDK, not a real service: sign-in hands back this
// device's channel user at once, pay always answers unpaid, and the other features each do one
// plain visible thing (a Toast, a dialog, an Intent or a log line).
package org.cocos2dx.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONObject;

public class ChannelSdk implements IPlatBase {

	private final Activity activity;
	private CompleteCallback cbLogout = null;

	public ChannelSdk(Context ctx) {
		activity = (Activity)ctx;
	}

	@Override
	public String getPluginId() {
		return "ChannelSdk";
	}

	@Override
	public void loginUseSdk(CompleteCallback cbLogin, CompleteCallback cbLogout) {
		this.cbLogout = cbLogout;
		SharedPreferences sp = activity.getSharedPreferences("channel_sdk", Context.MODE_PRIVATE);
		String userId = sp.getString("userId", null);
		if(userId == null) {
			userId = "ch" + UUID.randomUUID().toString().substring(0, 8);
			sp.edit().putString("userId", userId).commit();
		}
		cbLogin.setDataJson(String.format("{\"ret\":1, \"userId\":\"%s\", \"retCode\":\"%s\", \"userType\":3}", userId, UUID.randomUUID()));
		cbLogin.run();
	}

	@Override
	public boolean isNeedPayWithOrder() {
		return true;
	}

	@Override
	public void showPayView(JSONObject order, CompleteCallback cbEnd) {
		cbEnd.invoke(String.format("{ret=0, orderId='%s'}", order.optString("orderId")));
	}

	@Override
	public void showPayView(int amount, String productId, String productName, String roleId, int serverId, String jsonExt, CompleteCallback cbEnd) {
		cbEnd.invoke("{ret=0}");
	}

	@Override
	public void showUserCenter() {
		Toast.makeText(activity, "User center", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void sharedMessage(int type, String str, String filename, CompleteCallback cbEnd) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, str);
		activity.startActivity(Intent.createChooser(send, null));
		cbEnd.invoke("ok");
	}

	@Override
	public void submitGameInfo(String infoType, String infoValue) {
		Log.i("ChannelSdk", "game info " + infoType + " = " + infoValue);
	}

	@Override
	public void submitGameProblem(String info) {
		Toast.makeText(activity, "Problem sent: " + info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void changeAccount() {
		logout("changeAccount");
	}

	@Override
	public void returnToLogin() {
		logout("returnToLogin");
	}

	private void logout(String data) {
		if(cbLogout != null) {
			cbLogout.invoke(data);
		}
	}

	@Override
	public void showExitView(final CompleteCallback cbExit) {
		new AlertDialog.Builder(activity).setMessage("Exit the game?")
				.setPositiveButton("Exit", (d, w) -> cbExit.invoke("exit"))
				.setNegativeButton("Cancel", (d, w) -> cbExit.invoke("cancel"))
				.show();
	}
}
