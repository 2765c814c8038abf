/* Stand-in for the host app's environment: online mode (on by default; the user may switch the app offline) and the signed-in user (none until one signs in). */
package com.zaltatro.common.environment;

import com.zaltatro.common.app.KGCommonApplication;

public class EnvironmentManager {
    private static volatile boolean online = true;
    private static volatile String userId;

    /** Whether the app is in online mode, i.e. may use the network. */
    public static boolean isOnline() {
        return online;
    }

    public static void setOnline(boolean value) {
        online = value;
    }

    public static boolean isLogin() {
        return userId != null;
    }

    public static String getUserId() {
        return userId;
    }

    /** Signs a user in (userId non-null) or out (null). */
    public static void setUser(String id) {
        userId = id;
    }

    /** Whether the host environment is up: the application has started. */
    public static boolean isReady() {
        return KGCommonApplication.getContext() != null;
    }
}
