// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: no GL surface and no Lua, only an Activity
// whose runOnGLThread runs each Runnable in turn on one thread of its own, in place of the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {

	private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GLThread");
		t.setDaemon(true);
		return t;
	});

	public void runOnGLThread(Runnable r) {
		glThread.execute(r);
	}
}
