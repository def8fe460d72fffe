/*
 * Runs the forum sign-in screen: on every start it looks for a stored forum username or token and
 * either enters the forum at once, checks the token in the background, or waits for the user. One
 * form serves both login and password recovery. The main button's text, when it equals the send
 * string, marks recovery mode and decides what a click, a text change and the back key do.
 * Background tasks report through the callback methods, and onTokenRefreshFlow tells whether an
 * error came from the silent session check or from a login the user asked for. A successful login
 * stores the token and username in the application object, so a later start goes straight to the
 * forum.
 */
package com.quatatra.dafyomi.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumUser;
import com.quatatra.dafyomi.dataTasks.AuthForumUserForDetailsTask;
import com.quatatra.dafyomi.dataTasks.ForgotPassTask;
import com.quatatra.dafyomi.dataTasks.ForumUserDetailsByTokTask;

import java.util.Locale;

public class ForumLoginActivity extends BaseActivity implements TextWatcher, ForumUserDetailsByTokTask.Callback,
        AuthForumUserForDetailsTask.Callback, ForgotPassTask.Callback {

    private static final String TAG = ForumLoginActivity.class.getSimpleName();

    private static final String FORUM_POLICY_LINK = "http://app.portal.example/mobile/content.aspx?id=90"; //Hardcoded content id

    /**
     * When true, the don't-show-again box is hidden and the automatic skip in checkCurrentSession
     * is not applied.
     */
    public static final String EXTRA_IS_CALLED_FROM_FORUM_MENU = "ForumLoginActivity.EXTRA_IS_CALLED_FROM_FORUM_MENU";

    private ProgressBar waitIndicator;
    private EditText userNameEmailET;
    private EditText passET;
    private Button mainBtn;
    private Button goToRegisterBtn;
    private Button skipAuthBtn;
    private CheckBox doNotShowAgainCB;
    private RadioGroup recoverByOptionsRG;

    private ViewGroup forgotPassSection;

    private TextView forgPassLabel;

    private ForumUserDetailsByTokTask forumUserDetailsByTokTask;
    private AuthForumUserForDetailsTask authForumUserForDetailsTask;
    private ForgotPassTask forgotPassTask;

    /**
     * Id of the checked recovery radio button, -1 until the group first reports a check;
     * doForgotPass treats any value other than the email radio as recovery by username.
     */
    private int recoverById;

    /** set while checking a stored session, so that its errors are ignored */
    private boolean onTokenRefreshFlow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        waitIndicator = (ProgressBar)findViewById(R.id.forum_login_activity_loading);
        userNameEmailET = (EditText)findViewById(R.id.forum_login_activity_username);
        passET = (EditText)findViewById(R.id.forum_login_activity_password);

        userNameEmailET.addTextChangedListener(this);
        passET.addTextChangedListener(this);

        mainBtn = (Button)findViewById(R.id.forum_login_activity_act_btn);
        mainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMainAction(v);
            }
        });

        goToRegisterBtn = (Button)findViewById(R.id.forum_login_activity_go_to_register_btn);
        goToRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRegister(v);
            }
        });

        skipAuthBtn = (Button)findViewById(R.id.forum_login_activity_skip_auth_btn);
        skipAuthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipAuth(v);
            }
        });

        doNotShowAgainCB = (CheckBox)findViewById(R.id.forum_login_do_not_show_again_checkbox);

        // From the forum menu the checkbox is hidden with INVISIBLE, which keeps its space in the
        // layout, and no listener is attached, so the stored skip choice can't change here.
        boolean isCalledFromForumMenu = getIntent().getBooleanExtra(EXTRA_IS_CALLED_FROM_FORUM_MENU, false);
        if (isCalledFromForumMenu) {
            doNotShowAgainCB.setVisibility(View.INVISIBLE);
        } else {
            DYApp application = (DYApp) this.getApplication();
            doNotShowAgainCB.setChecked(application.getSkipForumLoginPageState());
            // Each tick change is saved in the application at once; checkCurrentSession reads it
            // on later starts to enter the forum without showing this screen.
            doNotShowAgainCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    DYApp application = (DYApp) getApplication();
                    application.setSkipForumLoginPageState(isChecked);
                }
            });
        }

        forgotPassSection = (ViewGroup)findViewById(R.id.forum_login_activity_forgot_pass_input_section);
        forgotPassSection.setVisibility(View.GONE);

        forgPassLabel = (TextView)findViewById(R.id.forum_login_activity_forgot_pass_label);
        forgPassLabel.setPaintFlags(forgPassLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgPassLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               setViewsInForgotPassState();
            }
        });

        recoverById = -1;
        recoverByOptionsRG = (RadioGroup)findViewById(R.id.forum_login_activity_recover_by_group);
        recoverByOptionsRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Switching the recovery method clears the field, so text typed for one method
                // isn't sent as the other; setText fires afterTextChanged, which then re-checks
                // the button state.
                recoverById = i;
                if (R.id.forum_login_activity_recover_by_username_radio == i) {
                    Log.d(TAG, "recover by user got checked");
                    userNameEmailET.setHint(R.string.prompt_username);
                    userNameEmailET.setText("");
                } else if (R.id.forum_login_activity_recover_by_email_radio == i) {
                    Log.d(TAG, "recover by email got checked");
                    userNameEmailET.setHint(R.string.email);
                    userNameEmailET.setText("");
                } else {
                    Log.e(TAG, "Got unknown id for item checked in recover by group");
                }
            }
        });

        //Set a link inside static string
        TextView policyTextView = (TextView)findViewById(R.id.forum_login_agree_to_user_policy);
        String linkTxt = (String) policyTextView.getText();
        String policyStr = getString(R.string.forum_policy_and_tos_agreement_for_enter_hyperlink_part);
        int startPos = linkTxt.indexOf(policyStr);
        if (startPos != -1) {
            int endPos = startPos + policyStr.length();
            SpannableString spannableString = new SpannableString(linkTxt);
            URLSpan urlSpan = new URLSpan(FORUM_POLICY_LINK);
            spannableString.setSpan(urlSpan, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            policyTextView.setText(spannableString);
            // Without LinkMovementMethod the URLSpan would be drawn but taps would not open it.
            policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Task references start null so the null checks in onStop skip cancelling when nothing
        // ran.
        forumUserDetailsByTokTask = null;
        authForumUserForDetailsTask = null;
        onTokenRefreshFlow = false;
    }

    private void doMainAction(View view) {
        CharSequence currentTxt = getText(R.string.send);
        // Recovery mode is recognised only by the button text equal to the send string set in
        // setViewsInForgotPassState; any other text means login.
        if (view instanceof Button && ((Button)view).getText().equals(currentTxt)) {
            doForgotPass(view);
        } else {
            doLogin(view);
        }
    }

    private void doForgotPass(View view) {
        hideKeyboard(view);
        waitIndicator.setVisibility(View.VISIBLE);

        String userNameOrEmail = userNameEmailET.getText().toString();

        // Exactly one of the two ForgotPassTask arguments is non-null; onForgPassError relies on
        // this to show the value that was sent.
        boolean recoverByEmail = (recoverById == R.id.forum_login_activity_recover_by_email_radio);
        if (recoverByEmail) {
            Log.d(TAG, "do recovery by email");
            forgotPassTask = new ForgotPassTask(null, userNameOrEmail);
        } else {
            Log.d(TAG, "do recover by username");
            forgotPassTask = new ForgotPassTask(userNameOrEmail, null);
        }

        forgotPassTask.setCallback(this);
        forgotPassTask.execute(ForumLoginActivity.this);
    }

    private void doLogin(View view) {
        // Cleared so errors from this login are shown even if a session check ran earlier.
        onTokenRefreshFlow = false;

        hideKeyboard(view);
        waitIndicator.setVisibility(View.VISIBLE);

        ForumUser user = new ForumUser();
        user.setUsername(userNameEmailET.getText().toString());
        user.setPass(passET.getText().toString());

        authForumUserForDetailsTask = new AuthForumUserForDetailsTask(user, false);
        authForumUserForDetailsTask.setCallback(this);
        authForumUserForDetailsTask.execute(ForumLoginActivity.this);
    }

    private void goToRegister(View view) {
        Log.d(TAG, "User asked to register");

        hideKeyboard(view);
        startActivity(new Intent(this, ForumRegisterActivity.class));
        // finish removes this screen, so back from registration does not return here.
        finish();
    }

    private void skipAuth(View view) {
        Log.d(TAG, "User asked to enter Forum without authentication");

        // checkCurrentSession calls this with a null view when the user chose to skip, so there is
        // no keyboard to hide.
        if (view != null) {
            hideKeyboard(view);
        }

        DYApp application = (DYApp) this.getApplication();
        // The application's forum data is cleared before the forum opens without sign-in.
        application.clearForumMetaData();
        startActivity(new Intent(this, ForumMainActivty.class));
        finish();
    }

    /**
     * Enters recovery mode: hides the password and navigation controls and sets the button to
     * send, the marker the other methods test. Checking the username radio runs the group
     * listener, which records recoverById and clears the field.
     */
    private void setViewsInForgotPassState() {
        passET.setVisibility(View.GONE);
        forgotPassSection.setVisibility(View.VISIBLE);
        forgPassLabel.setTextColor(Color.LTGRAY);
        forgPassLabel.setClickable(false);
        mainBtn.setText(R.string.send);
        goToRegisterBtn.setVisibility(View.GONE);
        skipAuthBtn.setVisibility(View.GONE);
        doNotShowAgainCB.setVisibility(View.GONE);
        recoverByOptionsRG.check(R.id.forum_login_activity_recover_by_username_radio);
    }

    /**
     * Leaves recovery mode; the button text goes back to the sign-in string, so doMainAction logs
     * in again. recoverById keeps its last value, as it is read only in recovery mode.
     */
    private void resetViewsFromForgotPassState() {
        passET.setVisibility(View.VISIBLE);
        forgotPassSection.setVisibility(View.GONE);
        forgPassLabel.setTextColor(ResourcesCompat.getColor(getResources(), R.color.appRed, null));
        forgPassLabel.setClickable(true);
        mainBtn.setText(R.string.action_sign_in);
        goToRegisterBtn.setVisibility(View.VISIBLE);
        skipAuthBtn.setVisibility(View.VISIBLE);
        doNotShowAgainCB.setVisibility(View.VISIBLE);
        userNameEmailET.setHint(R.string.prompt_username);
        userNameEmailET.setText("");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including a return from another screen, so a session stored
        // meanwhile is picked up.
        checkCurrentSession();
    }

    /**
     * A stored username means a known session and the forum opens at once; a stored token alone
     * starts a background check whose result comes to onForumUserDetailsSuccess or
     * onForumUserDetailsError; with neither, the form stays unless the user chose to skip it and
     * the screen wasn't opened from the forum menu.
     */
    private void checkCurrentSession() {
        // Set before any result can arrive, so a failed token check stays silent and leaves the
        // login form.
        onTokenRefreshFlow = true;
        waitIndicator.setVisibility(View.VISIBLE);
        DYApp application = (DYApp) this.getApplication();
        String userKey = application.getForumUserName();
        if (userKey == null) {
            String tokenKey = application.getForumUserExtra();
            if (tokenKey != null) {
                ForumUser user = new ForumUser();
                user.setToken(tokenKey);

                forumUserDetailsByTokTask = new ForumUserDetailsByTokTask(user);
                forumUserDetailsByTokTask.setCallback(this);
                forumUserDetailsByTokTask.execute(ForumLoginActivity.this);
            } else {
                waitIndicator.setVisibility(View.GONE);
                boolean isCalledFromForumMenu = getIntent().getBooleanExtra(EXTRA_IS_CALLED_FROM_FORUM_MENU, false);
                if (!isCalledFromForumMenu && application.getSkipForumLoginPageState()) {
                    skipAuth(null);
                }
            }
        } else {
            waitIndicator.setVisibility(View.GONE);
            startActivity(new Intent(this, ForumMainActivty.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The tasks are cancelled below, so no result will arrive to hide the spinner.
        waitIndicator.setVisibility(View.GONE);

        if (forumUserDetailsByTokTask != null) {
            forumUserDetailsByTokTask.cancel(this);
            forumUserDetailsByTokTask = null;
        }
        if (authForumUserForDetailsTask != null) {
            authForumUserForDetailsTask.cancel(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recovery answer that comes after the screen is gone would show its dialog on it.
        if (forgotPassTask != null) {
            forgotPassTask.cancel(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Example: in recovery by email, "abc" keeps the button disabled and "a@b" enables it; by
        // username any non-empty text enables it. An empty field falls to the last branch and
        // disables it. In login mode both fields must be non-empty.
        if (mainBtn.getText().equals(getText(R.string.send)) && userNameEmailET.getText().length() > 0) {
            boolean containsValid = recoverById == R.id.forum_login_activity_recover_by_username_radio ||
                    (recoverById == R.id.forum_login_activity_recover_by_email_radio && userNameEmailET.getText().toString().contains("@"));

            if (containsValid) {
                mainBtn.setEnabled(true);
            } else {
                mainBtn.setEnabled(false);
            }
        } else if (userNameEmailET.getText().length() > 0 && passET.getText().length() > 0) {
            mainBtn.setEnabled(true);
        } else {
            mainBtn.setEnabled(false);
        }
    }

    @Override
    public void onForumUserDetailsSuccess(ForumUser user) {
        DYApp application = (DYApp) this.getApplication();
        // Both values are stored; with the username present, checkCurrentSession opens the forum
        // directly on later starts.
        application.setForumUserExtra(user.getToken());
        application.setForumUserName(user.getUsername());

        Intent forumMainIntent = new Intent(this, ForumMainActivty.class);
        startActivity(forumMainIntent);
        finish();
    }

    @Override
    public void onForumUserDetailsError(ForumUser user, int errorCode, String message) {
        waitIndicator.setVisibility(View.GONE);

        // Errors during the silent session check only hide the spinner and leave the form for a
        // manual login.
        if (onTokenRefreshFlow) {
            Log.d(TAG, "Got error but should ignore it");
            return;
        }

        Log.d(TAG, String.format(Locale.ENGLISH, "Got error for user %s with type: %d and extra msg: %s", user.getUsername(), errorCode, message));

        // For error code 72 the message from the task is shown as is; any other code shows the
        // general error text.
        if (72 == errorCode) {
            DYApp.showErrorDialog(message, this, null);
        } else {
            DYApp.showErrorDialog(getString(R.string.general_error), this, null);
        }
    }

    @Override
    public void onFogPassSucceeded(String username, String email) {
        waitIndicator.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog can't be cancelled, so the close button, which finishes this screen, is the
        // only way out after a recovery request succeeds.
        alertDialogBuilder.setTitle(R.string.portalTitle)
                .setMessage(R.string.recover_pass_done_ok)
                .setCancelable(false)
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onForgPassError(String userName, String email, String errMsg) {
        waitIndicator.setVisibility(View.GONE);
        // Shows the value sent, the email if recovery used it, else the username, then the task's
        // message; the form stays in recovery mode for another try.
        DYApp.showErrorDialog(getString(R.string.cannot_perform_with_data_sent) + ": " + (email != null ? email : userName) + '\n' + errMsg, this, null);
    }

    @Override
    public void onBackPressed() {
        if (mainBtn.getText().equals(getText(R.string.send))) {
            // While a recovery request is pending (spinner shown), back is ignored so the layout
            // doesn't change under the running task; otherwise back leaves recovery mode instead
            // of closing the screen.
            if (waitIndicator.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "We are in a middle of recovery operation - back is not allowed");
            } else {
                resetViewsFromForgotPassState();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getLayoutToInflate() {
        // The views looked up in onCreate come from this layout, which is why they are found only
        // after super.onCreate runs.
        return R.layout.forum_login_activity;
    }

    @Override
    protected int getPageTitle() {
        return R.string.title_activity_forum_login;
    }

}
