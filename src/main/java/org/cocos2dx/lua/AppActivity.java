/*
 * Hosts the game and owns a PlatUtils, built after the engine's onCreate and torn down before the
 * engine's onDestroy.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Null until the first onCreate, and each later onCreate replaces it.
	 */
	private static PlatUtils platUtils = null;

	// the scripts' side reaches the platform layer through this
	public static PlatUtils getPlatUtils() {
		return platUtils;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		platUtils = new PlatUtils();
		platUtils.onCreate(this);
	}

	@Override
	protected void onDestroy() {
		platUtils.onDestroy(this);
		super.onDestroy();
	}
}
