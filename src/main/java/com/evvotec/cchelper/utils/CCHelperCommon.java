/*
 * Holds broadcast action names for notification controls; each ends with this class's hash code,
 * so they are built when the class loads rather than fixed at compile time.
 */
package com.evvotec.cchelper.utils;

public final class CCHelperCommon {

    public static int hashcode = CCHelperCommon.class.hashCode();

    public static final String ACTION_STOP_CONNECT_NOTIFICATION =
            "com.zalnolio.cloudcc.app" + ".action_stop_connect_notification" + CCHelperCommon.hashcode;

    public static final String ACTION_TOGGLE_VOIP_NOTIFICATION =
            "com.zalnolio.cloudcc.app" + ".action_toggle_voip_notification" + CCHelperCommon.hashcode;

    public static final String ACTION_TOGGLE_VIDEO_NOTIFICATION =
            "com.zalnolio.cloudcc.app" + ".action_toggle_video_notification" + CCHelperCommon.hashcode;
}
