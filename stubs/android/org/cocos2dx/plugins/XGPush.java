// Stand-in for the XGPush push service: no push server; the handler gets what receiveNotification
// hands on, local notifications go through NotificationManager, and the token is made once a device.
package org.cocos2dx.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPush implements IPluginBase {

	private static final String CHANNEL = "xgpush";
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CompleteCallback notificationHandler = null;
	private int nextId = 1;

	public XGPush(Context ctx) {
		context = ctx;
	}

	@Override
	public String getPluginId() {
		return "XGPush";
	}

	public void registerNotificationHandler(CompleteCallback cb) {
		notificationHandler = cb;
	}

	public void receiveNotification(String userInfo) {
		if(notificationHandler != null) {
			notificationHandler.invoke(userInfo);
		}
	}

	public void localNotification(int seconds, String body, String params) {
		final NotificationManager nm = context.getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		Bundle extras = new Bundle();
		extras.putString("params", params);
		final Notification n = new Notification.Builder(context, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentText(body)
				.addExtras(extras)
				.build();
		final int id = nextId++;
		handler.postDelayed(() -> nm.notify(id, n), seconds * 1000L);
	}

	public void clearAllNotification() {
		handler.removeCallbacksAndMessages(null);
		context.getSystemService(NotificationManager.class).cancelAll();
	}

	public String getToken() {
		SharedPreferences sp = context.getSharedPreferences("xgpush", Context.MODE_PRIVATE);
		String token = sp.getString("token", null);
		if(token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		return token;
	}
}
