/*
 * Builds a one-entry zip in memory and swaps every pair of its bytes. It then checks that reading
 * the bytes back through PairSwappingInputStream restores an archive that ZipInputStream can
 * parse, with the same entry name and content.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PairSwappingInputStreamTest {

    @Test
    public void aPairSwappedDownloadReadsAsTheArchive() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("fixed.csv"));
            zip.write("45.1,9.2,50".getBytes("UTF-8"));
        }
        byte[] bytes = archive.toByteArray();
        // Odd lengths get one zero byte appended, so the loop never indexes past the end; for
        // example, 101 bytes become 102, and the last pair swaps the final byte with the padding.
        if (bytes.length % 2 == 1) {
            bytes = java.util.Arrays.copyOf(bytes, bytes.length + 1);
        }
        for (int i = 0; i < bytes.length; i += 2) {
            byte b = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = b;
        }
        // The wrapper undoes the swap pair by pair, so the zip reader sees the original bytes in
        // order.
        ZipInputStream zip = new ZipInputStream(new PairSwappingInputStream(new ByteArrayInputStream(bytes)));
        assertEquals("fixed.csv", zip.getNextEntry().getName());
        assertEquals("45.1,9.2,50", new String(zip.readAllBytes(), "UTF-8"));
    }
}
