package com.zenrotro.autoveloxitaliaplugin.services;

import java.io.IOException;
import java.io.InputStream;

public class SkippingInputStream extends InputStream {
    private final InputStream source;
    private int pendingByte;

    public SkippingInputStream(InputStream in) {
        source = in;
        // 0x7fffffff lies outside the -1..255 range read() returns, so it marks that no byte is
        // held.
        pendingByte = 0x7fffffff;
    }

    // Returns the bytes of each pair of the source in swapped order
    @Override
    public int read() throws IOException {

        // Example: source bytes 10 20 30 40 come out as 20 10 40 30.
        int r = pendingByte;
        if (r == 0x7fffffff) {
            pendingByte = source.read();
            r = source.read();
        } else {
            pendingByte = 0x7fffffff;
        }
        return r;
    }

    @Override
    public void close() throws IOException {
        source.close();
        super.close();
    }
}
