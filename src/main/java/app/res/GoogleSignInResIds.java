/*
 * Integer resource ID constants for the sign-in button's text colors. There is a dark and a light
 * group, each with a combined entry plus default, disabled, focused and pressed variants, and a
 * tint entry.
 */
package app.res;

public abstract class GoogleSignInResIds {
    /**
     * The values run consecutively in the order the fields are declared, from the first dark entry
     * up to the tint.
     */
    public static final int common_google_signin_btn_text_dark = 2131099843;
    public static final int common_google_signin_btn_text_dark_default = 2131099844;
    public static final int common_google_signin_btn_text_dark_disabled = 2131099845;
    public static final int common_google_signin_btn_text_dark_focused = 2131099846;
    public static final int common_google_signin_btn_text_dark_pressed = 2131099847;
    public static final int common_google_signin_btn_text_light = 2131099848;
    public static final int common_google_signin_btn_text_light_default = 2131099849;
    public static final int common_google_signin_btn_text_light_disabled = 2131099850;
    public static final int common_google_signin_btn_text_light_focused = 2131099851;
    public static final int common_google_signin_btn_text_light_pressed = 2131099852;
    public static final int common_google_signin_btn_tint = 2131099853;

}
