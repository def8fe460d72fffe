/*
 * Registers a forum user by posting the ForumUser as JSON to the register endpoint, supplying the
 * tag, request and validity check that AForumUserEntryTask requires. A successful reply is a JSON
 * object with userId and token, which are set on a new ForumUser built from the one that was sent,
 * and then passed to notifySuccess. Every other outcome goes to notifyError with a numeric code:
 * 50 for a Volley failure, 51 for an empty or unparsable reply, 52 for a plain text reply.
 */
package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.fennolio.amilib.json.StringForGsonSentRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.data.ForumUser;

import org.json.JSONObject;

public class RegisterForumUserTask extends AForumUserEntryTask {

    private static final String URL = "https://app.daf-yomi.com/mobile/jsonservice.ashx?forumregistertoken=1";

    public RegisterForumUserTask(ForumUser forumUser) {
        super(forumUser);
    }

    @Override
    String getTag() {
        return RegisterForumUserTask.class.getSimpleName();
    }

    @Override
    StringRequest getForumUserEntryRequest() {
        StringForGsonSentRequest sentRequest = new StringForGsonSentRequest(
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(getTag(), "We got in response: " + response);
                        if (response.length() > 0) {
                            // Only text that starts with '{' and ends with '}' is given to
                            // JSONObject; e.g. a reply such as "User exists" goes straight to code
                            // 52 with the reply as the message.
                            boolean maybeJsonStructure = response.startsWith("{") && response.endsWith("}");
                            if (maybeJsonStructure) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    // getInt and getString throw when a key is missing or has the
                                    // wrong type, which lands in the catch below with code 51.
                                    int userId = jo.getInt("userId");
                                    String token = jo.getString("token");

                                    // Builds a new ForumUser from the one sent and sets the
                                    // server's id and token on it, rather than changing the user
                                    // that was posted.
                                    ForumUser userFromServer = new ForumUser(getForumUser());
                                    userFromServer.setId(userId);
                                    userFromServer.setToken(token);

                                    notifySuccess(userFromServer);
                                }
                                catch (Exception e) {
                                    Log.e(getTag(), "Unexpected response, got error: " + e.getMessage());
                                    notifyError(getForumUser(), 51, e.getMessage());
                                }
                            }
                            else {
                                // Simple message from server, probably error
                                notifyError(getForumUser(), 52, response);
                            }
                        }
                        else {
                            // Empty response, invalid data perhaps. Get out.
                            notifyError(getForumUser(), 51, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(getTag(), "Got error of: " + error.getMessage());
                notifyError(getForumUser(), 50, error.getMessage());
            }
        });
        // The user being registered is serialized as the request body.
        sentRequest.setJsonDataToPost(getForumUser());
        return sentRequest;
    }

    @Override
    boolean isDataValidToExecute() {
        // Only a null user blocks the call; no field of the user is checked here.
        return getForumUser() != null; // Anything else we consider valid for register call so far
    }
}
