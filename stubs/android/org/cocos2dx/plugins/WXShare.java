// Stand-in for WeChat share: no WeChat; the title, description and url go out through a plain send Intent.
package org.cocos2dx.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WXShare implements IPluginBase {

	private final Activity activity;

	public WXShare(Context ctx) {
		activity = (Activity)ctx;
	}

	@Override
	public String getPluginId() {
		return "WXShare";
	}

	public void ShareToWeiXin(int friendGroup, String filename, String url, String title, String desc, CompleteCallback cb) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, title)
				.putExtra(Intent.EXTRA_TEXT, desc + "\n" + url);
		activity.startActivity(Intent.createChooser(send, friendGroup == 1 ? "WeChat Moments" : "WeChat"));
		cb.invoke("ok");
	}
}
