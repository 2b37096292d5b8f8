/*
 * Adds sign-in, user centre, sharing, game reports, account switching and exit to the pay
 * operations, and each one defaults to doing nothing.
 */
package org.cocos2dx.plugins;

public interface IPlatBase extends IPayBase {

	default void loginUseSdk(CompleteCallback cbLogin, CompleteCallback cbLogout) {}

	default void showUserCenter() {}

	default void sharedMessage(int type, String str, String filename, CompleteCallback cbEnd) {}

	default void submitGameInfo(String infoType, String infoValue) {}

	default void submitGameProblem(String info) {}

	default void changeAccount() {}

	default void returnToLogin() {}

	default void showExitView(CompleteCallback cbExit) {}
}
