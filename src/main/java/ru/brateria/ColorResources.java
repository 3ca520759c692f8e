/*
 * Groups the integer identifiers of the app's colors under readable names, one static field per
 * color.
 */
package ru.brateria;

public final class ColorResources {
    /**
     * The fields are static but not final, so they can be reassigned at runtime and every reader
     * sees the change.
     */
    public static int background = 2131034141;
    public static int surface = 2131034215;
    public static int ink = 2131034183;
    public static int muted = 2131034197;
    public static int divider = 2131034175;
    public static int blue = 2131034146;
    public static int input_background = 2131034184;
    public static int chat_canvas = 2131034158;
    public static int chat_canvas_mark = 2131034159;
    public static int bubble_own = 2131034153;
    public static int success = 2131034214;
    public static int error = 2131034176;

    private ColorResources() {
    }
}
