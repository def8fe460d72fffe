package com.fennolio.fundapter.extractors;

/**
 * Gives the text shown for an item of the list.
 */
public interface StringExtractor<T> {

    /**
     * Called on every bind, reused rows included.
     */
    String getStringValue(T item, int position);
}
