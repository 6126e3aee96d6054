/*
 * Tests two Utils helpers. The first is frame coding: a frame is Base64 text closed by four -99
 * bytes, and decode returns an empty array when that closing marker is missing or cut short. The
 * second is readHeaders, which consumes a head up to its blank line and leaves the body in the
 * stream.
 */
package com.mitavio.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    // The tunnel's frames (Base64 then four -99 bytes).
    @Test
    public void encodesAndDecodesFrames() {
        // i - 99 runs from -99 to 200. Values above 127 wrap to -128 through -56 when cast, so all
        // 256 byte values occur in the round trip.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i - 99);
        }
        // Decoding what encode produced gives the input back, so encode must append the four-byte
        // marker itself.
        assertArrayEquals(data, Utils.decode(Utils.encode(data, Base64.DEFAULT)));
        // Base64 text with no trailing marker is not a frame, so decode gives an empty array, not
        // the decoded bytes and not null.
        assertArrayEquals(new byte[0], Utils.decode(ascii("aGVsbG8=")));
        // A cut marker (three of the four bytes) is no marker either.
        assertArrayEquals(new byte[0], Utils.decode(new byte[]{'a', 'G', 'k', '=', -99, -99, -99}));
        // With a full marker, text of five characters (not a multiple of four) makes decode return
        // null. This separates bad content from a missing marker.
        assertNull(Utils.decode(frame("QUJDR")));
    }

    // The tunnel server's answer head ends at the first empty line, LF or CRLF.
    @Test
    public void readsHeadersUpToTheBlankLine() throws Exception {
        // The head ends at the empty line even though it contains a line with no colon, and the
        // stream is left at the body.
        InputStream lf = new ByteArrayInputStream(ascii("HTTP/1.1 200 OK\nx\nA: b\n\nBODY"));
        Utils.readHeaders(lf);
        assertEquals("BODY", new String(lf.readAllBytes(), StandardCharsets.US_ASCII));

        InputStream crlf = new ByteArrayInputStream(ascii("HTTP/1.1 200 OK\r\nA: b\r\n\r\nBODY"));
        Utils.readHeaders(crlf);
        assertEquals("BODY", new String(crlf.readAllBytes(), StandardCharsets.US_ASCII));

        // A head cut off before its blank line must throw EOFException instead of returning at the
        // end of the stream.
        try {
            Utils.readHeaders(new ByteArrayInputStream(ascii("HTTP/1.1 200 OK\r\nA: b\r\n")));
            fail("expected EOFException");
        } catch (EOFException expected) {
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Copies the ASCII text into a longer array and fills the four trailing slots with the -99
     * marker.
     */
    private static byte[] frame(String text) {
        byte[] frame = java.util.Arrays.copyOf(ascii(text), text.length() + 4);
        java.util.Arrays.fill(frame, text.length(), frame.length, (byte) -99);
        return frame;
    }
}
