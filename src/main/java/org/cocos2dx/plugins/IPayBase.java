/*
 * Pay operations a plugin may offer; each has an empty or false default, so a plugin overrides
 * only what it supports.
 */
package org.cocos2dx.plugins;

import org.json.JSONObject;

public interface IPayBase extends IPluginBase {

	default void showPayView(int amount, String productId, String productName, String roleId, int serverId, String jsonExt, CompleteCallback cbEnd) {}

	default void showPayView(JSONObject order, CompleteCallback cbEnd) {}

	default boolean isNeedPayWithOrder() {
		return false;
	}

	default void loginUseSdkEX(CompleteCallback cbLogin, CompleteCallback cbLogout) {}
}
