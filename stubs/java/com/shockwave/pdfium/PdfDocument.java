// Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (the pdfium AAR is left out: its
// native library cannot load on the JVM). Holds what PdfiumCore read from the file: the MediaBox of
// each page, in PDF points.
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import java.util.List;

public class PdfDocument {

    /** Document information; the stand-in reads none. */
    public static class Meta {
    }

    /** Outline entry; the stand-in reads no outline. */
    public static class Bookmark {
    }

    /** Link on a page; the stand-in reads no links, so none is ever made. */
    public static class Link {
        private RectF bounds;
        private Integer destPageIdx;
        private String uri;

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }

    /** [left, bottom, right, top] of each page, in page order. */
    final List<float[]> mediaBoxes;
    /** The file the document was opened from, if any; closed with the document. */
    final ParcelFileDescriptor parcelFileDescriptor;

    PdfDocument(List<float[]> mediaBoxes, ParcelFileDescriptor parcelFileDescriptor) {
        this.mediaBoxes = mediaBoxes;
        this.parcelFileDescriptor = parcelFileDescriptor;
    }
}
