/*
 * Copies everything from an input stream to an output stream through one buffer of four times
 * bufferSize bytes (16384 by default) and returns the byte count, without closing or flushing
 * either stream.
 */
package com.norreren.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    public static int bufferSize = 4096;
    static Object sink;

    public static long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        int size = bufferSize;
        sink = null;
        byte[] bArr = new byte[(size * 4)];
        long j = 0;
        while (true) {
            // A read of 0 bytes just loops again; only a negative result, meaning end of stream,
            // ends the copy.
            int read = inputStream.read(bArr);
            FullSdk$Tracer.trace("");
            if (read >= 0) {
                j += (long) read;
                outputStream.write(bArr, 0, read);
            } else {
                return j;
            }
        }
    }
}
