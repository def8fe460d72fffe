package com.fennolio.amilib.json.interfaces;

/**
 * Runs off the main thread on the raw response text (null when the request failed), before it is
 * parsed.
 */
public interface JsonResponsePreprocessor {

    /**
     * Must accept null; it sees the text before any parsing.
     */
    void performPreprocessing(String response);
}
