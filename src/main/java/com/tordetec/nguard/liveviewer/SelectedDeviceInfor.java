/*
 * Keeps the selected device's connection details, per-channel flags and screen settings in mutable
 * public static fields, so any class can read or change them.
 */
package com.tordetec.nguard.liveviewer;

public class SelectedDeviceInfor {
    public static String device = "";
    public static String ip = "";
    public static String id = "";
    public static String pass = "";
    public static int port = 0;
    /**
     * One flag per channel, 16 slots, all false until something sets them.
     */
    public static boolean[] ch = new boolean[16];
    public static final int OPTIMUS_ONE_WIDTH = 320;
    public static final int GELAXY_TAB_WIDTH = 600;

    public static boolean fullscreenMode = false;    // fullscreen mode flag (true = enable, false = disable)
    public static int max_ch = 2;

}
