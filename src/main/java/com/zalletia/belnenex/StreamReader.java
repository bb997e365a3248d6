package com.zalletia.belnenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream as UTF-8 text.
 */
public class StreamReader {
    private final InputStream in;

    private StreamReader(InputStream in) {
        this.in = in;
    }

    public static StreamReader create(InputStream in) {
        return new StreamReader(in);
    }

    public String readAll() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Decoding once at the end keeps a multi-byte character split across two reads whole. The
        // stream isn't closed here.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
