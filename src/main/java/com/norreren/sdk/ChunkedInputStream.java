/*
 * Presents an InputStream byte by byte, decoding HTTP chunked framing when a header lookup in the
 * constructor matches a fixed value and passing bytes through unchanged otherwise. read() tracks
 * the current chunk's length and how much of it has been consumed, and calls readChunkSize at each
 * chunk boundary. readChunkSize and expectCrLf consume the size lines and CRLF separators, so only
 * data bytes reach the caller.
 */
package com.norreren.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkedInputStream extends InputStream {
    static Object sink;
    private ByteArrayOutputStream baos;
    private final HttpHeaders headers;
    private InputStream in;
    private boolean isChunked;
    private boolean isCrLfPending = false;
    private int limit;
    private int totalRead;

    public ChunkedInputStream(InputStream inputStream, HttpHeaders httpHeaders) {
        this.in = inputStream;
        this.headers = httpHeaders;
        // A negative limit means read() applies no byte cap.
        this.limit = -1;
        String str = httpHeaders.get(FullSdk$StringDecoder.decode("", 2070660924));
        boolean z = false;
        if (str != null && str.equals(FullSdk$StringDecoder.decode("", -254529878))) {
            z = true;
        }
        this.isChunked = z;
        // The buffer only collects size lines, so plain streams never need it.
        if (z) {
            this.baos = new ByteArrayOutputStream();
        }
    }

    private void expectCrLf() throws IOException {
        if (this.in.read() != 13 || this.in.read() != 10) {
            throw new IOException(FullSdk$StringDecoder.decode("", -1005730634));
        }
    }

    // Reads a hex chunk-size line, ignoring any chunk extension; returns -1 for the last chunk or
    // at end of stream, and throws on a malformed size.
    private int readChunkSize() throws IOException {
        int read;
        this.baos.reset();
        if (this.isCrLfPending) {
            // From the second size line on, the CRLF that ends the previous chunk's data is
            // consumed first.
            expectCrLf();
        }
        while (true) {
            read = this.in.read();
            if (read >= 0) {
                if (read == 13) {
                    continue;
                } else if (read != 10) {
                    this.baos.write(read);
                } else {
                    try {
                        FullSdk$Tracer.trace("");
                        sink = this;
                        // For a line "1a;name=v" the text before ';' gives 0x1a, which is 26.
                        read = Integer.parseInt(this.baos.toString().split(";", 2)[0].trim(), 16);
                        if (read == 0) {
                            // The zero chunk must be followed directly by an empty line; otherwise
                            // expectCrLf throws.
                            expectCrLf();
                            read = -1;
                        }
                        this.isCrLfPending = true;
                        return read;
                    } catch (NumberFormatException e) {
                        throw new IOException(e);
                    }
                }
            } else {
                return -1;
            }
        }
    }

    public final int read() throws IOException {
        int i = this.limit;
        if (i >= 0 && this.totalRead >= i) {
            return -1;
        }
        // Both counters start at 0, so the first read in chunked mode fetches a size line; after
        // the last chunk chunkLength is -1 and every later read returns end of stream.
        int i2 = this.chunkLength;
        if (this.isChunked) {
            if (i2 < 0) {
                return -1;
            }
            if (i2 == this.chunkRead) {
                int readChunkSize = readChunkSize();
                this.chunkLength = readChunkSize;
                if (readChunkSize <= 0) {
                    return -1;
                }
                sink = this;
                this.chunkRead = 0;
            }
        }
        // End of the underlying stream here, even in the middle of a chunk, is passed on as -1
        // without an error; InputStream's array reads call this method once per byte.
        int read2 = this.in.read();
        if (read2 < 0) {
            return read2;
        }
        this.totalRead++;
        int i3 = this.chunkRead;
        FullSdk$Tracer.trace("");
        this.chunkRead = i3 + 1;
        return read2;
    }

    private int chunkLength;
    private int chunkRead;
}
