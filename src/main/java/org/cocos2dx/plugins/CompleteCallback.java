/*
 * Carries a reply into a Runnable, where data holds the raw text and json holds its parse when it
 * was set through setDataJson.
 */
package org.cocos2dx.plugins;

import org.json.JSONObject;

public abstract class CompleteCallback implements Runnable {

	public JSONObject json = null;
	public String data = null;

	public void setDataJson(String s) {
		data = s;
		try {
			json = new JSONObject(s);
		} catch(Exception e) {
			json = null;
		}
	}

	public void setDataString(String s) {
		data = s;
	}

	/**
	 * Leaves json as an earlier setDataJson set it.
	 */
	public void invoke(String s) {
		setDataString(s);
		run();
	}
}
