// Stand-in for the joanzapata android-pdfview library: PDFs can't be rendered here, so the view
// only shows the loaded file's name and its page count (the "/Type /Page" objects in the file).
// Like any view, it is loaded on the UI thread.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void recycle() {
        setText(null);
    }

    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public void load() {
            int pages = 0;
            try {
                InputStream in = new FileInputStream(file);
                try {
                    byte[] data = new byte[(int) file.length()];
                    int off = 0, n;
                    while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                        off += n;
                    }
                    Matcher m = PAGE.matcher(new String(data, 0, off, "ISO-8859-1"));
                    while (m.find()) {
                        pages++;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                pages = 0;
            }
            setText(file.getName() + " (" + pages + ")");
        }
    }
}
