/*
 * Reads the app's manifest metadata, loads the listed plugins by class name and collects device
 * identifiers, then offers plugin lookup, reflective plugin calls and hand-off to the UI and GL
 * threads. onCreate must run first, because it stores the activity that getContext and both runOn
 * methods use and fills the fields the other methods read. Subclasses supply the sign-in check,
 * notification intake and re-initialisation.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugins.CompleteCallback;
import org.cocos2dx.plugins.IPlatBase;
import org.cocos2dx.plugins.IPluginBase;
import org.json.JSONObject;

public abstract class BasePlatUtils {

	/**
	 * Device values hold the reported string, or "null" when it can't be read, and are set on each
	 * onCreate.
	 */
	protected String szImei, szDevIDShort, szAndroidID, szWLANMAC, szBTMAC;
	protected String szAppKey, versionName, pkName;
	protected String sdkServer, strSDKUrl, strPayUrl;
	protected HttpLogic httpLogic = new HttpLogic();
	protected IPlatBase platInstance = null;
	protected ArrayList<IPluginBase> modules = new ArrayList<IPluginBase>();

	private Activity activity;
	private String platformId;

	public void onCreate(Activity act) {
		activity = act;
		pkName = act.getPackageName();
		// One try covers all metadata and plugin loading, so a missing key or a class that fails
		// to load stops it there and leaves later plugins and fields unset. The device values
		// below are still read.
		try {
			PackageManager pm = act.getPackageManager();
			versionName = pm.getPackageInfo(pkName, 0).versionName;
			Bundle meta = pm.getApplicationInfo(pkName, PackageManager.GET_META_DATA).metaData;
			sdkServer = strSDKUrl = meta.getString("sdk_server");
			// String.valueOf accepts numeric metadata and turns a missing key into the text
			// "null".
			platformId = String.valueOf(meta.get("platform_id"));
			szAppKey = String.valueOf(meta.get("app_key"));
			for(String name : meta.getString("plugins").split(",")) {
				// Each comma-separated entry is trimmed and must name a class with a public
				// constructor that takes a Context, which receives the activity.
				IPluginBase plugin = (IPluginBase)Class.forName(name.trim()).getConstructor(Context.class).newInstance(act);
				modules.add(plugin);
				if(platInstance == null && plugin instanceof IPlatBase) {
					platInstance = (IPlatBase)plugin;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		szImei = devValue(() -> ((TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		// "35" followed by twelve digits, each the last digit of one Build field's length; a BOARD
		// of 13 characters contributes 3.
		szDevIDShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.DEVICE.length() % 10
				+ Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10
				+ Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
				+ Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
		szAndroidID = devValue(() -> Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID));
		szWLANMAC = devValue(() -> ((WifiManager)act.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
		szBTMAC = devValue(() -> BluetoothAdapter.getDefaultAdapter().getAddress());
	}

	public void onDestroy(Activity act) {
	}

	// "null" where the device won't tell
	private static String devValue(Callable<String> value) {
		try {
			String v = value.call();
			return v == null || v.length() == 0 ? "null" : v;
		} catch(Throwable e) {
			return "null";
		}
	}

	public abstract void receiveNotification(String userInfo);

	public abstract void ReSdkInitCallback(CompleteCallback cbEnd);

	public abstract void CheckLogin(JSONObject platData, CompleteCallback cbLogin);

	public abstract boolean returnToLogin();

	public Context getContext() {
		return activity;
	}

	public void runOnUiThread(Runnable r) {
		activity.runOnUiThread(r);
	}

	public void runOnGLThread(Runnable r) {
		((Cocos2dxActivity)activity).runOnGLThread(r);
	}

	public String getPlatformId() {
		return platformId;
	}

	/**
	 * Prefers the IMEI and falls back to the Android ID only when the IMEI read back as "null".
	 */
	public String getDeviceId() {
		return "null".equals(szImei) ? szAndroidID : szImei;
	}

	public void logEvent(String json) {
		Log.i("logEvent", json);
	}

	/**
	 * Searches in load order, so the first plugin with a matching id wins; null means there is
	 * none.
	 */
	public IPluginBase getModule(String pluginId) {
		for(IPluginBase plugin : modules) {
			if(plugin.getPluginId().equals(pluginId)) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * A null result can mean no plugin, no fitting method, a failed call or a method that returned
	 * null.
	 */
	public Object callMethod(String pluginId, String name, Object... args) {
		IPluginBase plugin = getModule(pluginId);
		return plugin == null ? null : plugin.callMethod(name, args);
	}

	// true only where cls itself, not the interface's default, implements the method that takes args
	public boolean checkValidate(Class<?> iface, Class<?> cls, String name, Object... args) {
		// getMethods also lists interface default methods, whose declaring class is the interface.
		// A plugin that only inherits IPayBase's loginUseSdkEX therefore gets false.
		Method m = IPluginBase.findMethod(cls, name, args);
		return iface.isAssignableFrom(cls) && m != null && !m.getDeclaringClass().isInterface();
	}
}
