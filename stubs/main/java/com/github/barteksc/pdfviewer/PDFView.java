// Stand-in for the PDF viewer library: its only caller is never reached, so it shows nothing.
package com.github.barteksc.pdfviewer;

import java.io.File;

public class PDFView {
    public PDFView fromFile(File file) {
        return this;
    }

    public void load() {
    }
}
