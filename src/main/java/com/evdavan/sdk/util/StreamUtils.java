/*
 * Copies one stream into another in 8 KB chunks and takes ownership of both: they are closed
 * whether the copy succeeds or throws.
 */
package com.evdavan.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /**
     * Copies in to out, then closes both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at end of stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                // The nested finally closes out even when closing in throws.
                out.close();
            }
        }
    }
}
