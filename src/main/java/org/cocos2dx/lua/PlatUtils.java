/*
 * Manages device registration, account login and payment for the game against a remote account
 * server and a set of plugins. initSdk registers the device and loads the account history into
 * mGameIDList. The login, bind, remove and check methods then send URL-encoded GET queries that
 * need the vdid and guid that init returned. HttpGetRequest and HttpPostRequest run each request
 * on a worker thread and post the response callback back to the GL thread, while calls into
 * plugins are posted to the UI thread. Platform payments need a platform SDK login first, tracked
 * by platLoginSucceed, and may fetch a server order before the plugin is shown.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.cocos2dx.plugins.CompleteCallback;
import org.cocos2dx.plugins.IPayBase;
import org.cocos2dx.plugins.IPlatBase;
import org.cocos2dx.plugins.IPluginBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlatUtils extends BasePlatUtils{

	private static final String TAG = "PlatUtils";

	/**
	 * Device identity from the init reply; both stay null until an init succeeds, and any request
	 * that URL-encodes them throws before then.
	 */
	private String vdid = null;
	private String guid = null;
	/**
	 * Current game ID; guest login, bindAccount and payment orders send it, and SortAccList and
	 * DelGameID keep it equal to the head of mGameIDList.
	 */
	private String lastGameID = "";
	/**
	 * Label of the active login, set after a successful doLogin; non-null means a logout event is
	 * still owed, which onDestroy, showExitView, the SDK logout callback and the next login emit.
	 */
	private String lastLoginType = null;
	/**
	 * Account history, newest first; each entry pairs a game ID with its bound account.
	 */
	private ArrayList<AccInfo> mGameIDList = new ArrayList<AccInfo>();
	private CompleteCallback sdkInitCallback = null;
    /**
     * Init progress: 0 not started, -1 request in flight, 1 reply handled whether or not it
     * succeeded; initSdk runs only from 0, so a retry needs ReSdkInitCallback or resetSdkServerUrl
     * to reset it.
     */
    private int sdkInitState = 0;
	
    /**
     * Set when the platform SDK reports ret 1 and cleared by its logout callback; while false,
     * platform payments go through loginAndShowPayView.
     */
    private boolean platLoginSucceed = false;
    
    @Override
    public void onCreate(Activity act) {
    	super.onCreate(act);
    	// No callback is passed, so the result reaches whatever setSdkInitCallback registers,
    	// before or after the reply.
    	initSdk(act, null);
    }
    
    @Override
    public void onDestroy(Activity act) {
    	// The open session gets its logout event before teardown.
    	if (lastLoginType != null) {
	    	logEvent("{\"event_type\":\"userid_logout\", " +
	                "\"user_type\":\"" + lastLoginType + "\", " +
	    			"\"device_id\":\"" + getDeviceId() +"\"" +
                	"}");
	    	lastLoginType = null;
    	}
    	
    	super.onDestroy(act);
    }
    
    @Override
    public void receiveNotification(String userInfo) {
		callMethod("XGPush", "receiveNotification", userInfo);
    }
    
    /**
     * Sends a GET to the SDK base URL with this path on a new thread, stores the body on cb as
     * JSON or text, then posts cb to the GL thread.
     */
    public void HttpGetRequest(final String url, final CompleteCallback cb, final boolean isJson)
    {
    	// the query may carry account passwords, so only the path is logged
    	int query = url.indexOf('?');
    	Log.i("MyLog", query >= 0 ? url.substring(0, query) : url);
    	try {
			new Thread() {
				public void run() {
					
					try {
						String ret = httpLogic.Get(getContext(), strSDKUrl, url);
						Log.i("MyLog", ret);
						if(ret.length() >= 0) {
							if(isJson) {
								cb.setDataJson(ret);
							}
							else {
								cb.setDataString(ret);
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					
					// cb is posted even when the request threw, leaving its data unset, so every
					// callback must treat missing json as failure.
					runOnGLThread(cb);
				}
			}.start();
		}catch(Exception e) {
			e.printStackTrace();
			runOnGLThread(cb);
		}
    }
    
    /**
     * Same thread-and-post pattern, but it POSTs data to strPayUrl, which the init reply can
     * replace through its payurl field.
     */
    public void HttpPostRequest(final String url, final String data, final CompleteCallback cb, final boolean isJson)
    {
    	// With no pay URL, cb still runs on the GL thread with no data, so the caller sees a
    	// failure instead of waiting.
    	if(strPayUrl == null || strPayUrl.length() == 0){
    		Log.v("chuizi", "strPayUrl is null");
    		runOnGLThread(cb);
    		return;
    	}
    	try {
			new Thread() {
				public void run() {
					
					try {
						String ret = httpLogic.Post(getContext(), strPayUrl, url, data);
						if(ret.length() >= 0) {
							if(isJson) {
								cb.setDataJson(ret);
							}
							else {
								cb.setDataString(ret);
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					
					runOnGLThread(cb);
				}
			}.start();
		}catch(Exception e) {
			e.printStackTrace();
			runOnGLThread(cb);
		}
    }
    
    /**
     * Parses the platform ID as a number and tests the inclusive range 200034..200039; for
     * example, 200036 gives true and 200040 gives false. A non-numeric ID throws, and initSdk's
     * try block catches it.
     */
    private boolean CheckPlatformID(){
    	long pfID = Long.parseLong(getPlatformId());
    	return pfID >= 200034 && pfID <= 200039;
    	
    }
    
    /**
     * Registers the device once per reset of sdkInitState and loads the history; it always returns
     * true, and the outcome arrives only through a callback.
     */
    public boolean initSdk(Context ctx, final CompleteCallback cbEnd) {
    	if(sdkInitState == 0) {
	    	String url = "";
	    	
	    	try {
		    	// Values go into the query, so they are URL-encoded; absent identifiers are sent
		    	// as the literal "null".
		    	String _platId = URLEncoder.encode(getPlatformId() + "", "utf-8");
		    	String _Model = URLEncoder.encode(Build.MODEL, "utf-8");
		    	String _szImei = "null";
		    	if(szImei != null && !szImei.equals("null")) {
		    		_szImei = URLEncoder.encode(szImei, "utf-8");
		    	}
		    	
		    	// For these platform IDs, only the IMEI is reported. The other identifiers are
		    	// sent as "null" and also overwritten, so GetDevValue afterwards returns "null"
		    	// for types 2 to 5.
		    	if(CheckPlatformID()) {
		    		url = String.format("/initsdk?imei=%s&devidshort=%s&androidid=%s&wlanmac=%s&btmac=%s&platformid=%s&appkey=%s&ver=%s&packname=%s&devicetype=%s", _szImei, "null", "null", "null", "null", _platId, szAppKey, versionName, pkName, _Model);
		    		szDevIDShort = "null";
		    		szAndroidID = "null";
		    		szWLANMAC = "null";
		    		szBTMAC = "null";
		    	}else{
		    		String _szDevIDShort = "null";
			    	if(szDevIDShort != null && !szDevIDShort.equals("null")) {
			    		_szDevIDShort = URLEncoder.encode(szDevIDShort, "utf-8");
			    	}
			    	
			    	String _szAndroidID = "null";
			    	if(szAndroidID != null && !szAndroidID.equals("null")) {
			    		_szAndroidID = URLEncoder.encode(szAndroidID, "utf-8");
			    	}
			    	
			    	String _szWLANMAC = "null";
			    	if(szWLANMAC != null && !szWLANMAC.equals("null")) {
			    		_szWLANMAC = URLEncoder.encode(szWLANMAC, "utf-8");
			    	}
			    	
			    	String _szBTMAC = "null";
			    	if(szBTMAC != null && !szBTMAC.equals("null")) {
			    		_szBTMAC = URLEncoder.encode(szBTMAC, "utf-8");
			    	}
			    	
			    	url = String.format("/initsdk?imei=%s&devidshort=%s&androidid=%s&wlanmac=%s&btmac=%s&platformid=%s&appkey=%s&ver=%s&packname=%s&devicetype=%s", _szImei, _szDevIDShort, _szAndroidID, _szWLANMAC, _szBTMAC, _platId, szAppKey, versionName, pkName, _Model);
		    	}
	    	}catch(Exception e) {
		    	// If encoding or the ID parse throws, url stays empty and the request below is
		    	// sent with an empty path.
		    	e.printStackTrace();
		    }
	    	
	    	
	    	// Marked in flight before sending, so another initSdk call does nothing and
	    	// setSdkInitCallback defers instead of answering.
	    	sdkInitState = -1;
	    	HttpGetRequest(url, new CompleteCallback() {
	    		
				@Override
				public void run() {
					// Marked done before parsing, so a missing or bad reply also counts as
					// finished.
					sdkInitState = 1;
					String ret = "failed";
					if(json != null) {
						try{
							// Fields are assigned in order, so an exception midway leaves vdid,
							// guid and a partial list set while the result stays "failed".
							mGameIDList.clear();
							vdid = json.getLong("vdid") + "";
							guid = json.getString("guid");
							if(json.has("payurl")){
								strPayUrl = json.getString("payurl");
							}
							Log.v("chuizi", "strPayUrl " + strPayUrl);
							JSONArray array = json.getJSONArray("acclist");
							Log.v("MyLog", " " + array);
							for(int n = 0; n < array.length(); n++) {
								JSONObject user = (JSONObject)(array.get(n));
								AccInfo accInfo = new AccInfo();
								accInfo.gameid = user.getString("gameid");
								accInfo.bindAcc = user.getString("bindacc");
								mGameIDList.add(accInfo);
								if (n == 0) {
									lastGameID = accInfo.gameid;
								}
							}
							// Pulls a late unbound entry back into the first five after loading.
							SortAccListEx();
							ret = "ok";
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					// log init event
					int itimes = 0;
					try {
						// Counts init attempts in private preferences whether or not init
						// succeeded; a storage error leaves the logged count at 0.
						SharedPreferences sp = getContext().getSharedPreferences("d2eam_sdk", Context.MODE_PRIVATE);
						itimes = sp.getInt("init_times", 0) + 1;
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("init_times", itimes);
						editor.commit();
					} catch(Exception e) {
						e.printStackTrace();
					}
					logEvent("{\"event_type\":\"device_init\", " +
								"\"init_times\":" + itimes + ", " +
								"\"device_id\":\"" + getDeviceId() +"\"" +
								"}");
					
					// An explicit callback from ReSdkInitCallback takes precedence;
					// sdkInitCallback is told only when none was passed.
					if(cbEnd != null){
						cbEnd.setDataString(ret);
						runOnGLThread(cbEnd);
					} else if(sdkInitCallback != null) {
						sdkInitCallback.setDataString(ret);
						runOnGLThread(sdkInitCallback);
					}
				}
	    	}, true);
    	}
    	
		return true;
    }
    
    // 1:szImei, 2:szDevIDShort, 3:szAndroidID, 4:szWLANMAC, 5:szBTMAC
    public String GetDevValue(int type) {
    	if (type == 1) {
    		return szImei;
    	}
    	
    	if (type == 2) {
    		return szDevIDShort;
    	}
    	
    	if (type == 3) {
    		return szAndroidID;
    	}
    	
    	if (type == 4) {
    		return szWLANMAC;
    	}
    	
    	if (type == 5) {
    		return szBTMAC;
    	}
    	
    	return "";
    }
    
    public String GetGameID() {
    	return lastGameID;
    }
    
    public void SetGameID(String gameid) {
    	lastGameID = gameid; 
    }
    
    /**
     * Moves gameid to the front with account acc, removing its old entry, and makes it current.
     * While scanning up to the match, it remembers the last unbound entry at index 5 or more and
     * moves it back to index 4. For example, with seven entries, index 5 unbound and a new ID:
     * insertion shifts that entry to 6, where it is removed and reinserted at 4.
     */
    public void SortAccList(String gameid, String acc) {
    	AccInfo guest = null;
    	int guestIndex = 0;
		for(int n = 0; n < mGameIDList.size(); n++) {
			if(mGameIDList.get(n).gameid .equals(gameid)) {
				mGameIDList.remove(n);
				break;
			}
			
			if(mGameIDList.get(n).bindAcc.equals("null")) {
				if (n >= 5) {
					guest = mGameIDList.get(n);
					guestIndex = n;
				}
			}
		}
		AccInfo info = new AccInfo();
		info.gameid = gameid;
		info.bindAcc = acc;
		
		mGameIDList.add(0, info);
		lastGameID = gameid;
		
		// The +1 covers the insert at index 0; the removed match always lay after the remembered
		// entry, so its removal did not shift it.
		if (guestIndex > 4)  {
			mGameIDList.remove(guestIndex + 1);
			mGameIDList.add(4, guest);
		}
    }
    
    /**
     * Same reordering without inserting: the last unbound entry at index 5 or later moves to index
     * 4, pushing later entries back one. For example, with eight entries unbound at 5 and 7, entry
     * 7 moves to 4.
     */
    public void SortAccListEx() {
    	AccInfo guest = null;
    	int guestIndex = 0;
    	
    	Log.v("getAccountHistory", "mGameIDList.size() = " + mGameIDList.size());
    	for(int n = 0; n < mGameIDList.size(); n++) {
    		Log.v("getAccountHistory", "mGameIDList.get(n).bindAcc=" + mGameIDList.get(n).bindAcc);
    		if(mGameIDList.get(n).bindAcc.equals("null")) {
    			Log.v("getAccountHistory", "n=" + n);
    			if (n >= 5) {
    				guest = mGameIDList.get(n);
    				guestIndex = n;
    				Log.v("getAccountHistory", "321" + "guestIndex = " + guestIndex);
				}
			}
    		Log.v("getAccountHistory", "111" + "n=" + n);
		}
    	Log.v("getAccountHistory", "321" +"guestIndex = " + guestIndex);
		if (guestIndex > 4)  {
			mGameIDList.remove(guestIndex);
			mGameIDList.add(4, guest);
			Log.v("getAccountHistory", "123" +"guestIndex = " + guestIndex);
		}
    }
    
    /**
     * Joins the pairs as gameid#bindAcc separated by "@": ("a","null") and ("b","x") give
     * "a#null@b#x". An empty list or any error gives "".
     */
    public String getAccountHistory() {
    	String s = "";
    	try {
    		SortAccListEx();

    		for(int n = 0; n < mGameIDList.size(); n++) {
    			s += mGameIDList.get(n).gameid + "#" + mGameIDList.get(n).bindAcc;
    			if(n + 1 < mGameIDList.size())
    				s += "@";
    		}

    		Log.v("getAccountHistory", s);
    		
    	}catch(Exception e) {
    		e.printStackTrace();
    		s = "";
    	}
    	
    	return s;
    }
    
    @Override
    public void ReSdkInitCallback(final CompleteCallback cbEnd){
    	sdkInitState = 0;
    	initSdk(getContext(), cbEnd);
	}
    /**
     * Repeating the current non-null URL does nothing. Otherwise identity, history, current ID and
     * the registered callback are dropped and init restarts, so callers must register again to
     * hear the result.
     */
    public void resetSdkServerUrl(String url) {
		if(url != null && sdkServer != null && url.equals(sdkServer)) {
			return;
		}
		sdkServer = url;
		strSDKUrl = sdkServer;
		vdid = null;
		guid = null;
		lastGameID = "";
		mGameIDList = new ArrayList<AccInfo>();
		sdkInitCallback = null;
	    sdkInitState = 0;
		initSdk(getContext(), null);
    }
    
    /**
     * Answers at once if init already finished, judged by whether vdid was set; otherwise it
     * stores the callback for initSdk to use when the reply arrives.
     */
    public void setSdkInitCallback(final CompleteCallback cbEnd) {
    	sdkInitCallback = cbEnd;
    	if(sdkInitState != -1 && sdkInitState != 0) {
	    	
    		sdkInitCallback.setDataString(vdid != null ? "ok" : "failed");
    		runOnGLThread(sdkInitCallback);
    	}
    }
    
    public void registerNotificationHandler(CompleteCallback handler) {
		callMethod("XGPush", "registerNotificationHandler", handler);
	}
    
    public void localNotification(int itvl, String body, int badge, String action, String params) {
		// Only the interval, body and params reach the XGPush module; badge and action are not
		// passed on.
		callMethod("XGPush", "localNotification", itvl, body, params);
	}
    
    public void clearAllNotification() {
		callMethod("XGPush", "clearAllNotification");
	}

	/**
	 * Binds an account and password to the current game ID. Null vdid or guid makes encoding
	 * throw, and cbEnd then gets "failed" at once on the calling thread.
	 */
	public void bindAccount(final String bindAcc, final String bindPass, final CompleteCallback cbEnd ) {
		Log.v(TAG, "bindAccount" + bindAcc);
		String url = "";
		try {
			String _bindAcc = URLEncoder.encode(bindAcc, "utf-8");
			String _bindPass = URLEncoder.encode(bindPass, "utf-8");
			String _vdid = URLEncoder.encode(vdid, "utf-8");
			String _guid = URLEncoder.encode(guid, "utf-8");

			String _lastGameID = URLEncoder.encode(lastGameID, "utf-8");
			String _platId = URLEncoder.encode(getPlatformId() + "", "utf-8");
			url = String.format("/bindAcc?gameid=%s&vdid=%s&guid=%s&bindacc=%s&bindpass=%s&platformid=%s",_lastGameID,  _vdid, _guid, _bindAcc, _bindPass, _platId);
		} catch(Exception e) {
			e.printStackTrace();
			cbEnd.invoke("failed");
			return;
		}
		
		HttpGetRequest(url, new CompleteCallback(){

			@Override
			public void run() {
				String ret = "failed";
				try {
					if(json != null) {
						if(json.getInt("ret") == 1) {
							ret = "ok";
							// The current game ID moves to the front with its new bound account.
							SortAccList(lastGameID, bindAcc);
						}
						else {
							// Server error text is passed through; a reply with neither ret nor
							// errinfo throws, and the result stays "failed".
							ret = json.getString("errinfo");
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				cbEnd.invoke(ret);
			}
			
		}, true);
	}
	
	/**
	 * Builds the query for one login mode and converts the reply into a table-literal string for
	 * cbLogin. Mode 1 is a guest login with the current game ID, and mode 2 a platform login using
	 * platData's userId. Modes 3 (existing account) and 4 (new account) both send logintype=3,
	 * with reg=0 or reg=1. Any other mode returns without calling cbLogin.
	 */
	public void doLogin(int loginType, JSONObject platData,
						final String bindAcc, 
						final String bindPass, 
						final CompleteCallback cbLogin) {
		Log.v("chuizi", "doLogin   " + loginType);
		String url = "";
		
		String _platAcc = null;
		String _retCode = null;
		// Default user type for platform logins when platData carries no userType.
		int _userType = 2;
		try {
			if(platData != null) {
				String platAcc = platData.getString("userId");
				_platAcc = URLEncoder.encode(platAcc, "utf-8");
				if(platData.has("retCode")){
					String retCode = platData.getString("retCode");
					// Without retCode, _retCode stays null and String.format writes "null" into
					// excode.
					_retCode = URLEncoder.encode(retCode, "utf-8");
				}
				
				if(platData.has("userType")){
					_userType = platData.getInt("userType");
				}
			}
			Log.v("chuizi", "_platAcc   " + _platAcc);
			final String _bindAcc = URLEncoder.encode(bindAcc, "utf-8");
			final String _bindPass = URLEncoder.encode(bindPass, "utf-8");
			String _vdid = URLEncoder.encode(vdid, "utf-8");
			String _guid = URLEncoder.encode(guid, "utf-8");
			String _lastGameID = URLEncoder.encode(lastGameID, "utf-8");
			String _platId = URLEncoder.encode(getPlatformId() + "", "utf-8");
			switch(loginType) {
			case 1:
				url = String.format("/login_D2eam?logintype=1&gameid=%s&vdid=%s&guid=%s&platformid=%s", _lastGameID, _vdid, _guid, _platId);
				break;
				
			case 2:
				url = String.format("/login_%s?platacc=%s&excode=%s&vdid=%s&guid=%s&platformid=%s&logintype=2", platInstance.getPluginId(), _platAcc, _retCode, _vdid, _guid, _platId);
				Log.v("chuizi", url);
				break;
				
			case 3:
			case 4:
				url = String.format("/login_D2eam?logintype=3&platformid=%s&vdid=%s&guid=%s&bindacc=%s&bindpass=%s&reg=%d", _platId, _vdid, _guid, _bindAcc, _bindPass, (loginType == 3 ? 0 : 1));
				break;
				
			default:
				return;
			}
			
		} catch(Exception e) {
			Log.v("chuizi", "http err   ");
			e.printStackTrace();
			// Reached when vdid or guid is null or platData lacks userId; cbLogin gets the
			// exception string at once.
			cbLogin.invoke("{err=[[err exception]]}");
			return;
		}
		
		final int _userType_chuizi = _userType;
		CompleteCallback cbEnd = new CompleteCallback() {

			@Override
			public void run() {
				String ret = "{err=[[未知错误]]}";
				Log.i("MyLog", "json=" + json);
				if(json != null) {
					Log.v("MyLog", "json=" + json);
					try{
						if(json.has("ret")) {
							if(json.getInt("ret") == 1) {
								// gameid, bindacc and balanceid are required. A missing one throws
								// and yields the exception string, though SortAccList has already
								// run when only balanceid is missing.
								String id = json.getString("gameid");
								String acc = json.getString("bindacc");
								String isnew = "0";
								try {
									// new is optional and defaults to "0"; it goes unquoted into
									// the login event, so it must be a JSON literal.
									isnew = json.getString("new");
								} catch(Exception e1) {
									
								}
								
								SortAccList(id, acc);
								
								String xgToken = "";
								try {
									// The push token is optional; any failure leaves it empty.
									xgToken = (String) getModule("XGPush").callMethod("getToken");
								} catch (Exception e1) {

								}
								
								String token = "";
								if (json.has("token")) {
									token = json.getString("token");
								}
								
								// userType is the platform-reported type (default 2) for mode 2
								// and the mode number otherwise; for example, a guest login gives
								// userType = 1.
								ret = String.format("{userId = '%s', platformId = '%s', token = '%s', xgtoken = '%s', userType = %d, balanceId = %d}",
										id,getPlatformId() + "", token, xgToken, 
														(loginType == 2? _userType_chuizi:loginType)
														,json.getInt("balanceid"));
								
								// A still-open previous session is logged out before the new login
								// is recorded.
								if (lastLoginType != null) {
							    	logEvent("{\"event_type\":\"userid_logout\", " +
							                "\"user_type\":\"" + lastLoginType + "\", " +
							    			"\"device_id\":\"" + getDeviceId() +"\"" +
				                        	"}");
								}
								
								switch(loginType) {
								case 1:
									lastLoginType = "游客账号";
									break;
								case 2:
									lastLoginType = "第三方账号";
									break;
								case 3:
								case 4:
									lastLoginType = "果冻账号";
									break;
								default:
									lastLoginType = "未知类型";
									break;
								}
								
								logEvent("{\"event_type\":\"userid_login\", " +
						                "\"user_type\":\"" + lastLoginType + "\", " +
				                        "\"user_id\":\"" + id + "\", " +
				                        "\"new_user_id\":" + isnew + ", " +
						    			"\"device_id\":\"" + getDeviceId() +"\"" +
			                        	"}");
							}
							else if(json.has("errinfo")) {
								ret = String.format("{err=[[%s]]}", json.getString("errinfo"));
							}
							else {
								// A failure reply without errinfo yields the empty table string.
								ret = "{}";
							}
						}
						else {
							ret = "{err=[[err respond]]}";
						}
					} catch(Exception e) {
						e.printStackTrace();
						ret = "{err=[[err exception]]}";
					}
				}
				
				 
				cbLogin.invoke(ret);
			}
			
		};
		
		HttpGetRequest(url, cbEnd, true);
	}
	
	/**
	 * Verifies a platform account with check=1 without touching history or login state. ret 1
	 * gives "{ret=1}", and an errinfo gives that error. Every other outcome, including no reply,
	 * gives the generic unknown-error string.
	 */
	@Override
	public void CheckLogin(JSONObject platData, final CompleteCallback cbLogin) {

		String url = "";
		
		String _platAcc = null;
		String _retCode = null;
		try {
			if(platData != null) {
				String platAcc = platData.getString("userId");
				_platAcc = URLEncoder.encode(platAcc, "utf-8");
				if(platData.has("retCode")){
					String retCode = platData.getString("retCode");
					_retCode = URLEncoder.encode(retCode, "utf-8");
				}
			}
			String _vdid = URLEncoder.encode(vdid, "utf-8");
			String _guid = URLEncoder.encode(guid, "utf-8");
			String _platId = URLEncoder.encode(getPlatformId() + "", "utf-8");
			url = String.format("/login_%s?check=1&platacc=%s&excode=%s&vdid=%s&guid=%s&platformid=%s&logintype=2", platInstance.getPluginId(), _platAcc, _retCode, _vdid, _guid, _platId);
			Log.v("chuizi", url);
		} catch(Exception e) {
			Log.v("chuizi", "http err   ");
			e.printStackTrace();
			cbLogin.invoke("{err=[[err exception]]}");
			return;
		}
		
		CompleteCallback cbEnd = new CompleteCallback() {

			@Override
			public void run() {
				Log.i("MyLog", "json=" + json);
				if(json != null) {
					Log.v("MyLog", "json=" + json);
					try{
						if(json.has("ret")) {
							if(json.getInt("ret") == 1) {
								Log.v("ASDASD", "111" );
								cbLogin.invoke("{ret=1}");
								return;
							}
							else if(json.has("errinfo")) {
								cbLogin.invoke(String.format("{err=[[%s]]}", json.getString("errinfo")));
								return;
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				cbLogin.invoke("{err=[[未知错误]]}");
			}
			
		};
		
		HttpGetRequest(url, cbEnd, true);
	}
	/**
	 * Mode 1 is a guest login; mode 2 is a platform SDK login followed by a server login; other
	 * values do nothing. It always returns true, and results go to cbLogin.
	 */
	public boolean login(final int loginType, final CompleteCallback cbLogin, final CompleteCallback cbLogout){
		
		if(loginType == 1) {
	    	logEvent("{\"event_type\":\"userid_prepare\", " +
			"\"login_type\":\"guest\", " +
			"\"device_id\":\"" + getDeviceId() + "\"" +
            "}");
	    	
			doLogin(1, null, "", "", cbLogin);
		}
		
		if(loginType == 2) {
	    	logEvent("{\"event_type\":\"userid_prepare\", " +
			"\"login_type\":\"platacc\", " +
			"\"device_id\":\"" + getDeviceId() + "\"" +
            "}");
	    	
			if(checkValidate(IPlatBase.class, platInstance.getClass(), "loginUseSdk", cbLogin, cbLogout)) {
			
				CompleteCallback _cbLogin = new CompleteCallback() {
	
					@Override
					public void run() {
						String ret = "{err='未知错误'}";
						if(json != null) {
							try {
								if(json.getInt("ret") == 1) {
									platLoginSucceed = true;
									// 第三方登录成功 向D2eam服务器登录
									doLogin(2, json, "", "", cbLogin);
									return;
								}
								else if(json.has("errinfo")) {
									ret = String.format("{err=[[%s]]}", json.getString("errinfo"));
								}
								else {
									ret = "{}";
								}
							}
							catch(Exception e) {
								e.printStackTrace();
								ret = "{err='error json'}";
							}
						}
						cbLogin.invoke(ret);
					}
				};
				
				CompleteCallback _cbLogout = new CompleteCallback() {
	
					@Override
					public void run() {
						// The SDK logout closes the session, logs the logout with the current
						// label and passes the SDK data to cbLogout.
						platLoginSucceed = false;
						logEvent("{\"event_type\":\"userid_logout\", " +
				                "\"user_type\":\"" + lastLoginType + "\", " +
				    			"\"device_id\":\"" + getDeviceId() +"\"" +
	                        	"}");
				    	lastLoginType = null;
						cbLogout.invoke(data);
					}
					
				};

				runOnUiThread(new Runnable() {
					public void run() {
						platInstance.loginUseSdk(_cbLogin, _cbLogout);
					}
				});
				
				
				
			}
			else {
				// 非sdk定制版登录 登录为游客账号
				doLogin(1, null, "", "", cbLogin);
			}
		}
			
		return true;
	}
	
	/**
	 * Existing-account login (mode 3); cbLogout is not used.
	 */
	public void bindAccountLogin(
			String bindAcc,
			String bindPass,
			CompleteCallback cbLogin,
			CompleteCallback cbLogout ) {
		
		logEvent("{\"event_type\":\"userid_prepare\", " +
				"\"login_type\":\"bindacc\", " +
				"\"device_id\":\"" + getDeviceId() +"\"" +
            	"}");
		doLogin(3, null, bindAcc, bindPass, cbLogin);
	}
	
	/**
	 * Mode 4 asks the server to register the account (reg=1).
	 */
	public void createAccount(
			String bindAcc,
			String bindPass,
			CompleteCallback cbLogin,
			CompleteCallback cbLogout ) {
		
		logEvent("{\"event_type\":\"userid_prepare\", " +
				"\"login_type\":\"createacc\", " +
				"\"device_id\":\"" + getDeviceId() +"\"" +
            	"}");
		doLogin(4, null, bindAcc, bindPass, cbLogin);
	}
	
	/**
	 * Deletes a game ID from this device's server history and, on success, from the local list.
	 * Null vdid or guid gives "failed" at once.
	 */
	public void removeAccHistory(final String gameid, final CompleteCallback cbEnd) {
		Log.v(TAG, "removeAccHistory" + gameid);
		String url = "";
		try {
			String _vdid = URLEncoder.encode(vdid, "utf-8");
			String _guid = URLEncoder.encode(guid, "utf-8");
			
			String _gameID = URLEncoder.encode(gameid, "utf-8");
			String _platId = URLEncoder.encode(getPlatformId() + "", "utf-8");
			url = String.format("/del_GameID?vdid=%s&guid=%s&platformid=%s&gameid=%s", _vdid, _guid, _platId, _gameID);
		} catch(Exception e) {
			e.printStackTrace();
			cbEnd.invoke("failed");
			return;
		}
		
		HttpGetRequest(url, new CompleteCallback(){

			@Override
			public void run() {
				String ret = "failed";
				try {
					if(json != null) {
						if(json.getInt("ret") == 1) {
							ret = "ok";
							DelGameID(gameid);
						}
						else {
							ret = json.getString("errinfo");
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				cbEnd.invoke(ret);
			}
			
		}, true);
	}
	
	/**
	 * Removes the first entry with this ID, then makes the list head current, or "" when empty;
	 * the current ID is reset even if nothing matched.
	 */
	public void DelGameID(String val) {
		
	    	Log.v("DelGameID", "mGameIDList.size() = " + mGameIDList.size());
			for(int n = 0; n < mGameIDList.size(); n++) 
			{
				if( mGameIDList.get(n).gameid.equals(val) )
				{
					Log.v("getAccountHistory", "acc_" + val);
					mGameIDList.remove(n);
					break;
				}
			}
			
			if (mGameIDList.size() == 0) {
				lastGameID = "";
			} else {
				lastGameID = mGameIDList.get(0).gameid;
			}
	}
	
	/**
	 * The plugin call is posted in any case; the return value only reports whether the plugin
	 * passes checkValidate for showUserCenter.
	 */
	public boolean showUserCenter() {
		runOnUiThread(new Runnable() {
			public void run() {
				platInstance.showUserCenter();
			}
		});
		
		return checkValidate(IPlatBase.class, platInstance.getClass(), "showUserCenter");
	}
	/**
	 * Runs the platform SDK login. On ret 1, it opens the pay view via showPayView("PlatPay",
	 * ...), which reaches the plugin directly because platLoginSucceed is now true. Other replies
	 * become error strings for cbEnd.
	 */
	public void loginAndShowPayView(final int amount,
			final String productId,
			final String productName,
			final String roleId,
			final int serverId,
			final String jsonExt,
			final CompleteCallback cbEnd
			) {
		
		CompleteCallback _cbLogin = new CompleteCallback() {

			@Override
			public void run() {
				String ret = "{err='未知错误'}";
				if(json != null) {
					try {
						Log.v("ASDASD", "444" );
						Log.v("ASDASD", json + "" );
						if(json.getInt("ret") == 1) {
							platLoginSucceed = true;
							runOnUiThread(new Runnable() {
								public void run() {
									Log.v("ASDASD", "555" );
									showPayView("PlatPay", amount, productId, productName, roleId, serverId, jsonExt, cbEnd);
								}
							});
							return;
						}
						else if(json.has("errinfo")) {
							ret = String.format("{err=[[%s]]}", json.getString("errinfo"));
						}
						else {
							ret = "{}";
						}
					}
					catch(Exception e) {
						e.printStackTrace();
						ret = "{err='error json'}";
					}
				}
				
				cbEnd.invoke(ret);
			}
		};
		
		CompleteCallback _cbLogout = new CompleteCallback() {

			@Override
			public void run() {
				platLoginSucceed = false;
				
			}
			
		};
		
		Log.v("ASDASD", "runOnUiThread" );
		runOnUiThread(new Runnable() {
			public void run() {
				// The extended login is used when the plugin passes the IPayBase check for
				// loginUseSdkEX.
				if(checkValidate(IPayBase.class, platInstance.getClass(), "loginUseSdkEX", _cbLogin, _cbLogout)) {
		       		Log.v("ASDASD", "loginUseSdkEX" );
					platInstance.loginUseSdkEX(_cbLogin, _cbLogout);
				} else {
		       		Log.v("ASDASD", "loginUseSdk" );
					platInstance.loginUseSdk(_cbLogin, _cbLogout);
				}
			}
		});
	}
	
	/**
	 * The callbacks do nothing; they exist only as arguments so checkValidate can test
	 * loginUseSdk.
	 */
	public boolean checkLoginInterface(){
		CompleteCallback _cbLogout = new CompleteCallback() {

			@Override
			public void run() {
			}
		};

		CompleteCallback _cbLogin = new CompleteCallback() {

			@Override
			public void run() {
			}
		};

		return checkValidate(IPlatBase.class, platInstance.getClass(), "loginUseSdk", _cbLogin, _cbLogout);
	}
	
	/**
	 * Pays without server orders. "PlatPay" or the platform's own ID goes to the platform plugin,
	 * after an SDK login when not logged in and one is offered. Other IDs go to the first matching
	 * IPayBase module that passes the check. It returns false only when no plugin is found.
	 */
	public boolean showPayViewOld(final String pluginId, 
			final int amount, 
			final String productId, 
			final String productName, 
			final String roleId, 
			final int serverId,
			final String jsonExt,
			final CompleteCallback cbEnd) {
		Log.i("MyLog", "pluginId:" + pluginId + "amount:" + amount + "productId:" + productId + "productName:"
				+ productName + "roleId:" + roleId + "serverId:" + serverId);
		
		IPayBase target = null;
		if(pluginId.equals("PlatPay") || pluginId.equals(platInstance.getPluginId())) {
			if(!platLoginSucceed && checkLoginInterface()){
				loginAndShowPayView(amount, productId, productName, roleId, serverId, jsonExt, cbEnd);
				return true;
			}
			
			target = platInstance;
		}
		else {
			for(IPluginBase plugin : modules) {
				if(plugin instanceof IPayBase && pluginId.equals(plugin.getPluginId()) ) {
					if(checkValidate(IPayBase.class, plugin.getClass(), "showPayView", amount, productId, productName, roleId, serverId, jsonExt, cbEnd)) {
						target = (IPayBase)plugin;
						break;
					}
				}
			}
		}
		
		if(target != null) {
			final IPayBase t = target;
			runOnUiThread(new Runnable() {
				public void run() {
					t.showPayView(amount, productId, productName, roleId, serverId,jsonExt, cbEnd);
				}
			});
			return true;
		}
		
		return false;
	}

	/**
	 * Routes like showPayViewOld, but any platform payment before SDK login goes through
	 * loginAndShowPayView. A plugin offering the JSON-argument showPayView first gets a server
	 * order. It returns false only if building the order throws; with no matching plugin it
	 * returns true and cbEnd is not called.
	 */
	public boolean showPayView(final String pluginId, 
			final int amount, 
			final String productId, 
			final String productName, 
			final String roleId, 
			final int serverId,
			final String jsonExt,
			final CompleteCallback cbEnd
			) {
		
		IPayBase target = null;
		if(pluginId.equals("PlatPay") || platInstance.getPluginId().equals(pluginId)) {
			Log.i("MyLog", "*******");
			if(!platLoginSucceed) {
				loginAndShowPayView(amount, productId, productName, roleId, serverId,jsonExt, cbEnd);
				Log.i("MyLog", "*******1");
				return true;
			}
			target = platInstance;
		}
		else {
			Log.i("MyLog", "111");
			for(IPluginBase plugin : modules) {
				if(plugin instanceof IPayBase 
						&& pluginId.equals(plugin.getPluginId())) {
					if(checkValidate(IPayBase.class, plugin.getClass(), "showPayView", 
											amount, productId, productName, roleId, serverId,jsonExt, cbEnd)) {
						target = (IPayBase)plugin;
						break;
					}
				}
			}
		}
		
		Log.v("MyLog", "444");
		if(target != null) {
			try {
					Log.v("chuizi", "333");
					JSONObject ojson = new JSONObject();
					final IPayBase iapPlugin = target;
					if(checkValidate(IPayBase.class, target.getClass(), "showPayView", ojson, cbEnd)){
						ojson.put("guid", guid);
						// userid is the current game ID and price is the amount as given.
						ojson.put("userid", GetGameID());
						ojson.put("channelId", getPlatformId());
						ojson.put("payChannel", target.getPluginId());
						ojson.put("productId", productId);
						ojson.put("productName", productName);
						ojson.put("price", amount);
						ojson.put("count", 1);
						ojson.put("roleId", roleId);
						ojson.put("serverId", serverId);
						Log.v("chuizi", "444");
						
						JSONObject jExt = null;
						if(jsonExt != null) {
							try{
								// jsonExt is parsed first with its first character dropped, then
								// whole. For example, {"d2":{"k":1}} fails the first try and
								// passes the second. If both fail, no extras are added.
								jExt = new JSONObject(jsonExt.substring(1, jsonExt.length()));
							} catch(Exception e) {
								jExt = null;
							}
							
							if(jExt == null){
								try{
									jExt = new JSONObject(jsonExt);
								} catch(Exception e) {
									jExt = null;
								}
							}
						}
						
						// Keys under d2 are copied in, replacing any base field of the same name.
						if(jExt != null && jExt.has("d2")) {
							JSONObject d2 = jExt.getJSONObject("d2");
							Iterator<String> it = d2.keys();
							while(it.hasNext()) {
								String key = it.next();
								Object value = d2.get(key);
								ojson.put(key, value);
							}
						}
						
						
						
						Log.v("chuizi", "555");
						// With no pay URL, this callback gets no data and cbEnd receives the
						// unknown-error string.
						HttpPostRequest("/GenOrderId", ojson.toString(), new CompleteCallback(){
							@Override
							public void run() {
								String ret = "{err=[[未知错误]]}";
								if(json != null){
									try{
										if(json.getInt("ret") == 1){
											runOnUiThread(new Runnable(){
												public void run(){
													try{
													// The server's payChannel picks the plugin, which
													// receives the whole order reply and is left to
													// answer cbEnd.
													callMethod(json.getString("payChannel"),"showPayView",json,cbEnd);
													} catch(Exception e) {
														e.printStackTrace();
													}
												}
											});
											
											return;
										} else if(json.getInt("ret") == 2008){
											Log.v("chuizi", "showPayView 2008");
											ReSdkInitCallback(new CompleteCallback() {
	
												@Override
												public void run() {
													showPayView(pluginId, amount, productId, productName, roleId, serverId,jsonExt, cbEnd);
												}
											});
											return;
					
									
										} else {
											// A failure reply without errinfo throws and reports
											// the caught-exception string instead.
											ret = "{err=[["+json.getString("errinfo")+"]]}";
										}
									}catch(Exception e){
										e.printStackTrace();
										ret = "{err=[[捕获异常]]}";
									}
									
								}
								cbEnd.invoke(ret);
							}
						},true);
	
					}else {
						runOnUiThread(new Runnable() {
							public void run() {
								iapPlugin.showPayView(amount, productId, productName, roleId, serverId, jsonExt, cbEnd);
							}
						});
					}
			} catch(Exception e) {
				e.printStackTrace();
				cbEnd.invoke("{err=[[捕获异常]]}");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * "PlatPay" is an alias for the platform plugin.
	 */
	public boolean isNeedPayWithOrder(String pluginId) {
		if(pluginId.equals("PlatPay")){
			pluginId = platInstance.getPluginId();
		}
		
	    return (boolean)callMethod(pluginId,"isNeedPayWithOrder");
	}
	
	/**
	 * Lists the IDs of IPayBase modules in order, comma-separated, with the platform plugin shown
	 * as "PlatPay". For example, platform and X paying and Y not gives "PlatPay,X"; with none it
	 * returns "".
	 */
	public String getPayPlugins() {
		
		String result = "";
		
		for(IPluginBase plugin : modules) {
			Log.v("chuizi", plugin.getPluginId());
			if(plugin instanceof IPayBase){
				String pluginId = plugin.getPluginId();
				Log.v("chuizi", "add");
				if(plugin == platInstance){
					pluginId = "PlatPay";
				}
				if(result.length() != 0) {
					result += "," + pluginId;
				}
				else{
					result += pluginId;
				}
			}
        	
        }
		Log.v("chuizi", result);
		return result;
		
	}
	
	/**
	 * Closes any open session in the event log, then hands the exit dialog to the first IPlatBase
	 * module passing the check. It returns false, without calling cbExit, when none does.
	 */
	public boolean showExitView(final CompleteCallback cbExit) {
		if(lastLoginType != null) {
	    	logEvent("{\"event_type\":\"userid_logout\", " +
	                "\"user_type\":\"" + lastLoginType + "\", " +
	    			"\"device_id\":\"" + getDeviceId() +"\"" +
                	"}");
	    	lastLoginType = null;
		}
		
		for(IPluginBase plugin : modules) {
			if(plugin instanceof IPlatBase) {
				Log.v("test", "g_showExitView " + plugin.getClass().getName());
    			if(checkValidate(IPlatBase.class, plugin.getClass(), "showExitView", cbExit)) {
    				final IPlatBase target = (IPlatBase)plugin;
    				runOnUiThread(new Runnable() {
    					public void run() {
    						target.showExitView(cbExit);
    					}
    				});
    				return true;
    			}
			}
		}
		
		return false;
	}
	
	/**
	 * Same post-then-check pattern as showUserCenter.
	 */
	public boolean sharedMessage(final int type, final String str, final String filename, final CompleteCallback cbEnd)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				platInstance.sharedMessage(type, str, filename, cbEnd);
			}
		});
		
		return checkValidate(IPlatBase.class, platInstance.getClass(), "sharedMessage", type, str, filename, cbEnd);
	}
	
	/**
	 * Errors are only printed, and the result is true either way.
	 */
	public boolean shareToWeiXin(final int friendGroup, final String filename, final String url, final String title, final String desc, final CompleteCallback cbEnd) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					getModule("WXShare").callMethod("ShareToWeiXin", friendGroup, filename, url, title, desc, cbEnd);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return true;
	}
	
	/**
	 * Same post-then-check pattern.
	 */
	public boolean submitGameInfo(final String infoType, final String infoValue) {
		runOnUiThread(new Runnable() {
			public void run() {
				platInstance.submitGameInfo(infoType, infoValue);
			}
		});
		
		return checkValidate(IPlatBase.class, platInstance.getClass(), "submitGameInfo", infoType, infoValue);
	}
	
	public boolean submitGameProblem(final String info) {
		runOnUiThread(new Runnable() {
			public void run() {
				platInstance.submitGameProblem(info);
			}
		});
		
		return checkValidate(IPlatBase.class, platInstance.getClass(), "submitGameProblem", info);
	}

	public boolean changeAccount() {
		runOnUiThread(new Runnable() {
			public void run() {
				platInstance.changeAccount();
			}
		});
		
		return checkValidate(IPlatBase.class, platInstance.getClass(), "changeAccount");
	}
	
	@Override
	public boolean returnToLogin() {
		runOnUiThread(new Runnable() {
			public void run() {
				platInstance.returnToLogin();
			}
		});
		
		return checkValidate(IPlatBase.class, platInstance.getClass(), "returnToLogin");
	}
	
	/**
	 * Returns the first item's text of the primary clip, or "" when the service, clip or text is
	 * missing.
	 */
	public String getClipboard() {
		ClipboardManager myClipboard 
         = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if(myClipboard != null) {
			ClipData myClip = myClipboard.getPrimaryClip();
			if(myClip != null) {
	        	ClipData.Item item = myClip.getItemAt(0);
	        	CharSequence text = item.getText();
	        	if(text != null) {
	            	return text.toString();    //获取ClipData.Item的文本
	        	}
			}
		}
		
		return "";
	}
	
	public void setClipboard(String info) {
		ClipboardManager myClipboard 
        = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(myClipboard != null) {
        	ClipData myClip = ClipData.newPlainText("text", info);
        	if(myClip != null) {
        		myClipboard.setPrimaryClip(myClip);
        	}
        }
	}
	
	/**
	 * One history entry; the sort methods treat a bindAcc equal to the string "null" as unbound.
	 */
	static class AccInfo {
		public String gameid;
		public String bindAcc;
	}

}
