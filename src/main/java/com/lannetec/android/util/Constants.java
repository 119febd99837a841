/*
 * Holds app-wide constants: time units, subscription identifiers and font file paths.
 */
package com.lannetec.android.util;

public class Constants {

    /**
     * Time units in milliseconds: MINUTE is 60,000 and HOUR 3,600,000, which fits in an int.
     */
    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;
    public static final int HOUR = 60 * MINUTE;

    public static final String SUBSCRIPTION_YEARLY = "com.lannetec.yearly";
    public static final String SUBSCRIPTION_MONTHLY = "com.lannetec.monthly";

    public static final String FONT_OPENSANS_LIGHT = "fonts/OpenSans-Light.ttf";
    public static final String FONT_OPENSANS_REGULAR = "fonts/OpenSans-Regular.ttf";
    public static final String FONT_OPENSANS_SEMIBOLD = "fonts/OpenSans-Semibold.ttf";
    public static final String FONT_OPENSANS_CONDBOLD = "fonts/OpenSans-CondBold.ttf";

}
