package com.zenrotro.autoveloxitaliaplugin.services;

import java.io.IOException;
import java.io.InputStream;

public class PairSwappingInputStream extends InputStream {
    private final InputStream source;
    private int pendingByte;

    public PairSwappingInputStream(InputStream in) {
        source = in;
        // Integer.MAX_VALUE lies outside the -1..255 range read() returns, so it marks that no
        // byte is held.
        pendingByte = Integer.MAX_VALUE;
    }

    // Returns the bytes of each pair of the source in swapped order
    @Override
    public int read() throws IOException {

        // Example: source bytes 10 20 30 40 come out as 20 10 40 30.
        int r = pendingByte;
        if (r == Integer.MAX_VALUE) {
            pendingByte = source.read();
            r = source.read();
        } else {
            pendingByte = Integer.MAX_VALUE;
        }
        return r;
    }

    @Override
    public void close() throws IOException {
        source.close();
        super.close();
    }
}
