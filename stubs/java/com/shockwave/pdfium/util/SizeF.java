// Stand-in for pdfium-android's com.shockwave.pdfium.util.SizeF (the pdfium AAR is left out: its
// native library cannot load on the JVM). Used by the PDF viewer for scaled page sizes.
package com.shockwave.pdfium.util;

public class SizeF {

    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
