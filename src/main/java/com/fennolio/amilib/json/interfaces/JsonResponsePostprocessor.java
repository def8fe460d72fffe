package com.fennolio.amilib.json.interfaces;

/**
 * Runs off the main thread on the parsed response (null when the request or the parse failed).
 */
public interface JsonResponsePostprocessor<T> {

    /**
     * Must accept null, since failed requests still reach it.
     */
    void performPostprocessing(T parsedResponse);
}
