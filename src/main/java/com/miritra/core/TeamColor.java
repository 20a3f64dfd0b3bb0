/*
 * A fixed palette of kit colours, each pairing a display title with an argb integer. Archive
 * stores a colour by its constant name, so renaming a constant breaks decoding of saved archives.
 */
package com.miritra.core;

/** Named kit colours. */
public enum TeamColor {
    BLUE("Blue", 0xFF468BFF), NAVY("Navy", 0xFF243E75), SKY("Sky blue", 0xFF8ED7FF),
    TEAL("Teal", 0xFF20B9AE), GREEN("Green", 0xFF35B96F), LIME("Lime", 0xFFB5E655),
    YELLOW("Yellow", 0xFFFFDF62), AMBER("Amber", 0xFFFFBD48), ORANGE("Orange", 0xFFFF914D),
    RED("Red", 0xFFFF6573), MAROON("Maroon", 0xFF8F344D), PINK("Pink", 0xFFFF9ACB),
    PURPLE("Purple", 0xFFAD89F5), GRAY("Gray", 0xFFA5B0BD), BLACK("Black", 0xFF111111),
    WHITE("White", 0xFFF4F8FC);

    public final String title;
    public final int argb;

    TeamColor(String title, int argb) {
        this.title = title;
        this.argb = argb;
    }
}
