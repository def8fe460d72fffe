// Stand-in for the Batch push SDK's com.batch.android.Config (the SDK is not served by any registry
// reachable here): holds the API key given by the app.
package com.batch.android;

public class Config {

    final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
