/*
 * Copies every remaining byte of in into out; neither stream is closed.
 */
package com.syrera.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyStream {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
