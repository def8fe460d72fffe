package com.quatatra.dafyomi.adapters;

/**
 * Copies or shares the content of the list item at a given position.
 */
public interface ContentExposure {

    /**
     * Both take a position in the list of the implementing adapter.
     */
    void copyContentInPos(int position);

    void shareContentInPos(int position);
}
