package com.fennolio.amilib.json;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * Custom StringRequest that enables a GSON object to be posted in its body.
 *
 * This custom request extends StringRequest so that the response can be received as a string
 * instead of a JSON object.
 */
public class StringForGsonSentRequest extends StringRequest {

    private static final String TAG = StringForGsonSentRequest.class.getSimpleName();
    private String jsonData = null;

    public StringForGsonSentRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
    }


    public void setJsonDataToPost(Object postData) {
        Gson gson = new Gson();
        this.jsonData = gson.toJson(postData);
    }

    /**
     * Adds Map params to the already set json data
     * @param postData Map data to be added
     */
    public void addToJson(HashMap<String, String> postData) {
        StringBuilder postDataString;
        // Treats existing data as an object when it starts with '{' or ends with '}'. Anything
        // else is discarded and replaced with an empty object.
        if (this.jsonData != null && (this.jsonData.charAt(0) == '{' || this.jsonData.charAt(this.jsonData.length() - 1) == '}')) {
            postDataString = new StringBuilder(",");
        } else {
            // Starting from "{}" with no leading comma, {k=v} becomes {"k":"v" }.
            this.jsonData = "{}";
            postDataString = new StringBuilder();
        }
        for (String key : postData.keySet()) {
            postDataString.append("\"").append(key).append("\":\"").append(postData.get(key))
                    .append("\" ").append(",");
        }

        // Removes the trailing comma. With an empty map this removes the leading comma instead, or
        // throws when the builder is empty.
        postDataString.deleteCharAt(postDataString.length() - 1);
        postDataString.append("}");
        // Replaces every '}' in the JSON, so data with nested objects gets the new fields spliced
        // into each of them.
        this.jsonData = this.jsonData.replace("}", postDataString);
    }

    @Override
    public byte[] getBody() {
        if (this.jsonData != null) {
            try {
                return this.jsonData.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                String errMsg = String.format(Locale.ENGLISH, "Could not encode JSON post body due to: %s", ex.getMessage());
                Log.e(TAG, errMsg);
                VolleyLog.e(errMsg);
                return null;
            }
        }
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

}
