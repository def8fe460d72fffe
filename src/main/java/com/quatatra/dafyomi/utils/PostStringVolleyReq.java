/*
 * A Volley POST string request whose body is set after construction with setBody and sent as UTF-8
 * bytes. getBodyContentType labels the body as JSON when it is wrapped in braces, and otherwise
 * keeps the StringRequest default. If no body was set, getBody returns null.
 */
package com.quatatra.dafyomi.utils;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.Locale;

public class PostStringVolleyReq extends StringRequest {

    private static final String TAG = PostStringVolleyReq.class.getSimpleName();

    private String postBody;

    public PostStringVolleyReq(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
    }

    public void setBody(String postBody) {
        this.postBody = postBody;
    }

    @Override
    public String getBodyContentType() {
        // This only checks for braces and does not parse the body. For example, "{a}" counts as
        // JSON, while "[1]" falls back to the default content type.
        if (postBody != null && postBody.startsWith("{") && postBody.endsWith("}")) {
            return "application/json; charset=utf-8";
        } else {
            return super.getBodyContentType();
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (postBody != null) {
            try {
                return postBody.getBytes("UTF-8");
            } catch (Exception e) {

                // An encoding failure is written to both the Android log and the Volley log, and
                // then null is returned as if no body had been set.
                String msg = String.format(Locale.ENGLISH,"Could not encode post body due to: %s", e.getMessage());
                Log.e(TAG, msg);
                VolleyLog.e(msg);
            }
        }

        return null;
    }

}
