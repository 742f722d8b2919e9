/*
 * Holds nine fixed int constants and no logic; nothing in this class reads them, so their meaning
 * rests on whatever code refers to them.
 */
package com.sytetor.licensecheck.constants;

public final class LicenseCodes {
    public static final int CODE_1 = -871940116;
    public static final int CODE_2 = 1738410691;
    public static final int CODE_3 = 38002972;
    public static final int CODE_4 = -1708696673;
    public static final int CODE_5 = -969124605;
    public static final int CODE_6 = -413694966;
    public static final int CODE_7 = -1841565870;
    public static final int CODE_8 = -135402370;
    public static final int CODE_9 = -1455091830;
}
