package com.fennolio.amilib.json.interfaces;

/**
 * Receives the outcome of a {@link com.fennolio.amilib.json.JsonTask} on the main thread.
 */
public interface JsonResponseCallback<T> {

    /**
     * Gets the response already parsed into T.
     */
    void onResponseReceived(T response);

    /**
     * The error may be null when the response was empty.
     */
    void onErrorReceived(Exception error);
}
