/*
 * Shared values: the media notification's id and channel name, and the action strings matched by
 * AdoniaMediaBroadcastReceiver.
 */
package evvito.adoniashop.ch.evvito;

public class Constant {

    public static int NotificationId = 123;
    public static String NotificationChannel = "Adonia Media";
    public static String PlayPauseKey = "play_pause";
    public static String PreviousKey = "prev";
    public static String NextKey = "next";
    public static String CloseKey = "close";
    public static String OpenKey = "open";
}
