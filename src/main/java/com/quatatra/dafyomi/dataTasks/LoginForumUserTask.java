/*
 * Logs a forum user in by posting the user as JSON and reading "userId" and "token" from a JSON
 * object reply. On success it passes a new ForumUser carrying that id and token to notifySuccess.
 * On failure it passes the original user with code 50, 51 or 52 to notifyError.
 */
package com.quatatra.dafyomi.dataTasks;

import android.util.Log;

import com.fennolio.amilib.json.StringForGsonSentRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatatra.dafyomi.data.ForumUser;

import org.json.JSONObject;

public class LoginForumUserTask extends AForumUserEntryTask {

  private static final String URL = "https://app.lessons-service.example/mobile/jsonservice.ashx?forumlogintoken=1";

  public LoginForumUserTask(ForumUser forumUser) {
    super(forumUser);
  }

  @Override
  String getTag() {
    return LoginForumUserTask.class.getSimpleName();
  }

  @Override
  StringRequest getForumUserEntryRequest() {
    // setJsonDataToPost below supplies the user as the request body.
    StringForGsonSentRequest req = new StringForGsonSentRequest(URL, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(getTag(), "We got in response: " + response);
        // Code 51 covers an empty reply and any parse failure. Code 52 carries the raw text when
        // the reply is not wrapped in braces. Code 50 covers a Volley error.
        if (response.length() <= 0) {
          notifyError(getForumUser(), 51, null);
          return;
        }

        boolean isJson = response.startsWith("{") && response.endsWith("}");
        if (!isJson) {
          notifyError(getForumUser(), 52, response);
          return;
        }

        try {
          JSONObject resJson = new JSONObject(response);
          // getInt and getString throw when a key is missing or has the wrong type, which ends up
          // as code 51.
          int userId = resJson.getInt("userId");
          String token = resJson.getString("token");
          // The id and token go on a new ForumUser built from the held one, so the user held by
          // the task keeps its values.
          ForumUser enteredUser = new ForumUser(getForumUser());
          enteredUser.setId(userId);
          enteredUser.setToken(token);
          notifySuccess(enteredUser);

        } catch (Exception e) {
          Log.e(getTag(), "Unexpected response, got error: " + e.getMessage());
          notifyError(getForumUser(), 51, e.getMessage());
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(getTag(), "Got error of: " + error.getMessage());
        notifyError(getForumUser(), 50, error.getMessage());
      }
    });
    req.setJsonDataToPost(getForumUser());
    return req;
  }

  @Override
  boolean isDataValidToExecute() {
    // Requires a user with both a username and a pass.
    return getForumUser() != null && getForumUser().getUsername() != null &&
      getForumUser().getPass() != null;
  }

}
