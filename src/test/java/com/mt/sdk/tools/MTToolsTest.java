/*
 * Pins MTTools' hex-text, integer and byte-array helpers with small worked inputs.
 */
package com.mt.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTToolsTest {

    @Test
    public void convertsHexTextAndNumbers() {
        byte[] bytes = MTTools.convertStringToByteArray("0a-FF 1");
        // Separators are skipped and case is ignored. The lone trailing '1' becomes 0x10, filling
        // the high nibble.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x10}, bytes);
        // Each byte is written as two uppercase digits followed by a space, including the last
        // one.
        assertEquals("0A FF 10 ", MTTools.convertBytearrayToString(bytes));
        byte[] uuid = MTTools.convertStringToByteArray("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", MTTools.converUUIDByteToString(uuid));
        // A 3-byte array gives null rather than UUID text.
        assertNull(MTTools.converUUIDByteToString(bytes));
        assertEquals(0xFF, MTTools.convertUint8((byte) 0xFF));
        assertEquals(0x1234, MTTools.convertUint16((byte) 0x12, (byte) 0x34));
        // The first argument is the high byte, so 0xFFFE read as signed is -2.
        assertEquals(-2, MTTools.convertSint16((byte) 0xFF, (byte) 0xFE));
        // convertUint32 takes the lowest byte first, unlike convertUint16.
        assertEquals(0x12345678, MTTools.convertUint32((byte) 0x78, (byte) 0x56, (byte) 0x34, (byte) 0x12));
        // The bits above 16 in 0x71234 are dropped, leaving high byte 0x12 and low byte 0x34.
        assertEquals(0x12, MTTools.converHiUint16(0x71234));
        assertEquals(0x34, MTTools.converLoUint16(0x71234));
    }

    @Test
    public void cutsAndSlicesByteArrays() {
        byte[] datas = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Ten bytes cut into pieces of 4 give 4, 4 and a short last piece of 2.
        List<byte[]> parts = MTTools.cutLongDatasToShort(datas, 4);
        assertEquals(3, parts.size());
        assertArrayEquals(new byte[] {9, 10}, parts.get(2));
        assertArrayEquals(new byte[] {3, 4}, MTTools.subBytes(datas, 2, 2));
        // Offset 8 plus length 3 runs past the 10 bytes, so the result is null.
        assertNull(MTTools.subBytes(datas, 8, 3));
        // The expected {2, 3} is the run from index 1 that ends just before the byte value 4.
        assertArrayEquals(new byte[] {2, 3}, MTTools.getUsefulByteArray(datas, 1, 8, (byte) 4));
        assertNull(MTTools.getUsefulByteArray(datas, 5, 4, (byte) 0));
    }
}
