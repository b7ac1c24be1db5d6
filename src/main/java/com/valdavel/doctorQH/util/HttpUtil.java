/*
 * Copies a file in 8 KB chunks, creating the destination's parent directories first, and reports
 * any I/O failure as false instead of throwing.
 */
package com.valdavel.doctorQH.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class HttpUtil {

    /**
     * 复制文件，必要时创建目标目录；失败返回false
     */
    public static boolean copyFile(File src, File dst) {
        File dir = dst.getParentFile();
        // The mkdirs result is not checked; if the directory cannot be made, opening the output
        // stream fails and the method returns false.
        if (dir != null && !dir.exists()) dir.mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing dst is truncated and overwritten.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
