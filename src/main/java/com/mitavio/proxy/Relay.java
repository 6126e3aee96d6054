package com.mitavio.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes one way, flushing after each read, until the input ends or either side fails;
 * then closes both streams, which ends the relay running the other way.
 */
public class Relay extends Thread {
    private final InputStream in;
    private final OutputStream out;

    public Relay(InputStream in, OutputStream out, String name) {
        super(name);
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // A closed or reset side ends the relay the same way as end of stream.
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Closes, ignoring null and any IOException; the proxy package's clients share it. */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
