package com.quatatra.dafyomi.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumUser;
import com.quatatra.dafyomi.dataTasks.ForumUserDetailsByTokTask;
import com.quatatra.dafyomi.dataTasks.UpdateForumUserDetailsTask;

import java.util.Locale;

/**
 * This activity extends from the ForumRegisterActivity and its role is to allow updating the
 * details of the existing logged in forum user
 */

public class ForumUpdateDetailsActivity extends ForumRegisterActivity implements ForumUserDetailsByTokTask.Callback,
        UpdateForumUserDetailsTask.Callback {
    /**
     * This class has its own TAG, so log lines name the subclass and not the register activity.
     */
    private static final String TAG = ForumUpdateDetailsActivity.class.getSimpleName();
    /**
     * This holds the running details fetch so onStop can cancel it. It is null whenever no fetch
     * is pending.
     */
    private ForumUserDetailsByTokTask forumUserDetailsByTokTask;

    @Override
    protected int getPageTitle() {
        return R.string.update_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lets adjust views that we do not need in the register but we need here
        skipAuthBtn.setVisibility(View.GONE);
        passET.setVisibility(View.GONE);
        rePassET.setVisibility(View.GONE);
        addToMailingCB.setVisibility(View.GONE);

        // The username is shown but locked. It is still sent back in the update request.
        usernameET.setEnabled(false); // do not let change the username

        // the main action button should now read "update" than just action
        actBtn.setText(R.string.action_update);
        // The label changes here too, because the base class would otherwise leave it with the
        // register wording.
        extraUserDetailsLabel.setText(R.string.tap_arrow_for_more); // change this text and not "add details" since now it is natural we update

        // lets make sure our async task holder is ready to take the task and starts with null
        forumUserDetailsByTokTask = null;
    }

    /**
     * This override repeats the base toggle but uses the "for more" text when collapsing, to match
     * the label set in onCreate.
     */
    @Override
    protected void onExtraDetailsArrowClicked(View v) {
        if (extraUserDetailsView.getVisibility() == View.GONE) {
            ImageView arrow = (ImageView) v;
            arrow.setImageResource(R.drawable.ic_round_red_bg_up_arrow_48);
            extraUserDetailsView.setVisibility(View.VISIBLE);
            extraUserDetailsLabel.setText(R.string.tap_arrow_to_close);
        } else {
            ImageView arrow = (ImageView) v;
            arrow.setImageResource(R.drawable.ic_round_red_bg_down_arrow_48);
            extraUserDetailsView.setVisibility(View.GONE);
            extraUserDetailsLabel.setText(R.string.tap_arrow_for_more);
        }
    }

    @Override
    protected void onStart() {
        // The fetch runs on every start, so coming back to the screen reloads the server data over
        // any unsaved edits.
        super.onStart();
        // lets fetch details of this user by the token registered within the app
        String forumUserToken = ((DYApp) getApplication()).getForumUserExtra();
        // Without a stored token nothing is fetched, and the form stays empty.
        if (forumUserToken != null) {
            waitIndicator.setVisibility(View.VISIBLE);
            ForumUser forumUser = new ForumUser();
            forumUser.setToken(forumUserToken);
            forumUserDetailsByTokTask = new ForumUserDetailsByTokTask(forumUser);
            forumUserDetailsByTokTask.setCallback(this);
            forumUserDetailsByTokTask.execute(this);
        } // else no token stored on the app, then we should never have gotten here
    }

    @Override
    protected void onStop() {
        super.onStop();
        // to be on the safe side, we would like to cancel this async task if not null
        if (forumUserDetailsByTokTask != null) {
            forumUserDetailsByTokTask.cancel(this);
            forumUserDetailsByTokTask = null;
        }
    }

    @Override
    protected void doMainAction(View view) {
        hideKeyboard(view);
        String forumUserToken = ((DYApp) getApplication()).getForumUserExtra();
        // The token is read again on every tap. If it is missing, the indicator is never shown, so
        // there is nothing to hide.
        if (forumUserToken != null) {
            waitIndicator.setVisibility(View.VISIBLE);
            // the first one we want are the mandatory fields, so lets also check the email validity
            if (ensureInputDataForRegister()) {
                ForumUser validatedUser = new ForumUser();
                // set the mandatory fields first
                validatedUser.setName(firstNameET.getText().toString(), lastNameET.getText().toString());
                validatedUser.setEmail(emailET.getText().toString());
                validatedUser.setUsername(usernameET.getText().toString());
                // now lets set the members from the optional details
                validatedUser.setYear(birthYearET.getText().toString());
                validatedUser.setCity(cityResidenceET.getText().toString());
                validatedUser.setOccupation(occupationET.getText().toString());
                validatedUser.setFacebook(facebookET.getText().toString());
                validatedUser.setWebsite(webPageET.getText().toString());
                validatedUser.setHelpAreas(helpAreasET.getText().toString());
                validatedUser.setPersonalDetails(otherDetailsET.getText().toString());
                validatedUser.setReligionStatus(chosenReligionOneBased);
                validatedUser.setStudyRoutine(chosenStudyRoutineOneBased);
                validatedUser.setIsMagid(isMagidCB.isChecked());
                validatedUser.setGender(chosenGenderOneBased);

                // The token is passed separately from the user object, and no password is set
                // because the password fields are hidden.
                UpdateForumUserDetailsTask updateTask = new UpdateForumUserDetailsTask(validatedUser);
                updateTask.setCallback(this);
                updateTask.setTok(forumUserToken);
                updateTask.execute(this);
            } else
                waitIndicator.setVisibility(View.GONE);

        } else {
            // lets show a general error to the user in this faulty scenario
            DYApp.showErrorDialog(getString(R.string.general_error), this, null);
        }
    }

    /**
     * This private method hides the base version only for calls made from this class. Here only
     * the email is validated, because the passwords are not edited.
     */
    private boolean ensureInputDataForRegister() {
        boolean res = false;

        // first email
        Editable emailValue = emailET.getText();
        if (Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
            res = true;
        } else {
            DYApp.showErrorDialog(getString(R.string.error_email_not_valid), this, null);
        }

        return res;
    }

    /**
     * The password fields are hidden and stay empty, so they are left out. Otherwise the button
     * could never be enabled.
     */
    @Override
    protected void resetActionBtnStateByConditions() {
        // all mandatory fields but the passwords must be filled and the policy rules accepted
        if (firstNameET.getText().length() > 0 && lastNameET.getText().length() > 0 &&
                emailET.getText().length() > 0 && usernameET.getText().length() > 0 &&
                policyRulesCB.isChecked())
            actBtn.setEnabled(true);
        else
            actBtn.setEnabled(false);
    }

    // callback for the ForumUserDetailsByTokTask task for success
    @Override
    public void onForumUserDetailsSuccess(ForumUser userDetails) {
        Log.d(TAG, "fetching user details ended successfully, show data");
        waitIndicator.setVisibility(View.GONE);
        firstNameET.setText(userDetails.getFirstName());
        lastNameET.setText(userDetails.getLastName());
        usernameET.setText(userDetails.getUsername());
        emailET.setText(userDetails.getEmail());
        birthYearET.setText(userDetails.getBirthYear());
        cityResidenceET.setText(userDetails.getCityResidence());
        occupationET.setText(userDetails.getOccupation());
        // The server indices arrive one-based and are stored as they are, so reopening a dialog
        // preselects the saved choice.
        chosenReligionOneBased = userDetails.getReligionStatusIndex();
        religionAffiliationET.setText(ForumUser.getReligionStatusByIndex(this, (byte) chosenReligionOneBased));
        chosenStudyRoutineOneBased = userDetails.getStudyRoutineIndex();
        studyRoutineET.setText(ForumUser.getStudyRoutineByIndex(this, (byte) chosenStudyRoutineOneBased));
        facebookET.setText(userDetails.getFacebook());
        webPageET.setText(userDetails.getWebsite());
        helpAreasET.setText(userDetails.getHelpAreas());
        otherDetailsET.setText(userDetails.getOtherExtraData());
        isMagidCB.setChecked(userDetails.isMagidSheur());
        chosenGenderOneBased = userDetails.getGenderIndex();
        genderET.setText(ForumUser.getGenderByIndex(this, chosenGenderOneBased));
    }

    @Override
    public void onForumUserDetailsError(ForumUser forumUser, int errorType, String extraServerErrorDetails) {
        Log.e(TAG, "fetching user details failed cannot show data");
        waitIndicator.setVisibility(View.GONE);
        // nothing to do here
    }

    // the callback for the update details task
    @Override
    public void onUpdateSucceeded(ForumUser updateUserDetails) {
        // The username stored in the app is replaced with the server's copy of the updated user.
        waitIndicator.setVisibility(View.GONE);
        // lets keep the user name we got from the updated actual user sent to us by the server
        ((DYApp) getApplication()).setForumUserName(updateUserDetails.getUsername());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog can't be canceled, so the activity only closes through the Close button.
        builder.setMessage(R.string.details_updated_successfully)
                .setTitle(R.string.portalTitle)
                .setCancelable(false)
                .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // lets get out of this activity now, no further action needed
                        ForumUpdateDetailsActivity.this.finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onUpdateFailed(ForumUser user, String extraMsg) {
        waitIndicator.setVisibility(View.GONE);
        Log.d(TAG, String.format(Locale.ENGLISH, "Got error for user %s with  msg: %s",
                user.getUsername(), extraMsg));

        // we always expect update failed to bear the message the server needs the user to be aware of
        DYApp.showErrorDialog(extraMsg, this, null);
    }
}
