/*
 * Checks that decoding a 1024-byte patterned photo into an imgLength buffer returns 1 and fills
 * every output byte with the input repeated cyclically.
 */
package com.quanetia.android.IDReader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WLTDecoderTest {
    @Test
    public void photoTurnsIntoAPictureOfImgLength() {
        byte[] wlt = new byte[1024];
        for (int i = 0; i < wlt.length; i++)
            wlt[i] = (byte) (i * 7);
        byte[] bmp = new byte[WLTDecoder.imgLength];
        assertEquals(1, WLTDecoder.wlt2Bmp(wlt, bmp));
        for (int i = 0; i < bmp.length; i++)
            assertEquals(wlt[i % wlt.length], bmp[i]);
    }
}
