// Stand-in for the joanzapata android-pdfview library: copies a stream into a file.
package com.joanzapata.pdfview.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copy(InputStream in, File output) throws IOException {
        OutputStream out = new FileOutputStream(output);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
