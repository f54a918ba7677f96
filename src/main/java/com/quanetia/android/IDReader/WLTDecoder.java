/*
 * Loads the native decoder library and exposes fixed image dimensions alongside one native
 * WLT-to-BMP conversion call.
 */
package com.quanetia.android.IDReader;

public class WLTDecoder {
    public static int imgWidth;
    public static int imgHeight;
    public static int imgLength;

    static {
        System.loadLibrary("xkwltdecode");
        imgWidth = 102;
        imgHeight = 126;
        // 38556 equals 102 * 126 * 3.
        imgLength = 38556;
    }

    public static native int wlt2Bmp(byte[] wltData, byte[] bmpData);

}
