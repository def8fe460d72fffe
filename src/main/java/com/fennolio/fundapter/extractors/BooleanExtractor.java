package com.fennolio.fundapter.extractors;

/**
 * Gives a yes/no value for an item of the list, e.g. which of two colours it is shown with.
 */
public interface BooleanExtractor<T> {

    /**
     * True picks the first colour given to conditionalTextColor.
     */
    boolean getBooleanValue(T item, int position);
}
