/*
 * Groups the integer identifiers of the app's icons under readable names, one static field per
 * icon. They cover search, chat, connection status and call controls.
 */
package ru.brateria;

public final class DrawableResources {
    /**
     * The fields are mutable statics rather than constants, so the compiler does not inline their
     * values and a reassignment is seen by every reader.
     */
    public static int ic_search_up = 2131165319;
    public static int ic_search_down = 2131165318;
    public static int ic_search_close = 2131165317;
    public static int ic_ec_send = 2131165314;
    public static int ic_ec_search = 2131165313;
    public static int ic_ec_settings = 2131165315;
    public static int ic_ec_add = 2131165309;
    public static int ic_ec_back = 2131165310;
    public static int ic_ec_call = 2131165311;
    public static int ic_ec_end_call = 2131165312;
    public static int ic_check = 2131165308;
    public static int ic_reconnect = 2131165316;
    public static int ic_wifi_off = 2131165320;
    public static int ic_call_hangup = 2131165304;
    public static int ic_call_down = 2131165301;
    public static int ic_call_mic = 2131165305;
    public static int ic_call_mic_off = 2131165306;
    public static int ic_call_camera = 2131165297;
    public static int ic_call_camera_off = 2131165298;
    public static int ic_call_speaker = 2131165307;
    public static int ic_call_ear = 2131165302;
    public static int ic_call_bluetooth = 2131165296;
    public static int ic_call_flip = 2131165303;

    /**
     * The private constructor stops instances being created, so the class is used only through its
     * static fields.
     */
    private DrawableResources() {
    }
}
