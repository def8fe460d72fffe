package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumUser;
import com.quatatra.dafyomi.data.User;
import com.quatatra.dafyomi.dataTasks.AForumUserEntryTask;
import com.quatatra.dafyomi.dataTasks.RegisterForumUserTask;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This activity is to allow entering details for visitor's wish to open new user at the forum
 */

public class ForumRegisterActivity extends BaseActivity implements TextWatcher, AForumUserEntryTask.Callback,
        TextItemsListDialog.Listener {
    /**
     * Each dialog tag is also the key onItemChosen switches on, so every tag must stay unique and
     * match its case label there.
     */
    private static final String GENDER_DIALOG_TAG = "ForumRegisterActivity.GENDER_DIALOG_TAG";
    private static final String RELIGION_AFFILIATION_DIALOG_TAG = "ForumRegisterActivity.RELIGION_AFFILIATION_DIALOG_TAG";
    private static final String STUDY_ROUTINE_DIALOG_TAG = "ForumRegisterActivity.STUDY_ROUTINE_DIALOG_TAG";
    private static final String FORUM_POLICY_LINK = "http://app.portal.example/mobile/content.aspx?id=90";
    private static final String TAG = ForumRegisterActivity.class.getSimpleName();
    protected ProgressBar waitIndicator;
    protected EditText firstNameET, lastNameET, emailET, usernameET, passET, rePassET;
    protected TextView extraUserDetailsLabel;
    protected View extraUserDetailsView;
    protected EditText genderET;
    protected EditText occupationET;
    protected EditText cityResidenceET;
    protected EditText birthYearET;
    protected EditText webPageET;
    protected EditText facebookET;
    protected EditText religionAffiliationET;
    protected EditText studyRoutineET;
    protected EditText helpAreasET;
    protected EditText otherDetailsET;
    protected CheckBox isMagidCB;
    protected CheckBox policyRulesCB;
    protected CheckBox addToMailingCB;
    protected Button actBtn;
    /**
     * The three chosen* fields hold the server's one-based index, and 0 means nothing has been
     * picked yet. The dialogs use zero-based positions, so every crossing between the two adds or
     * subtracts one.
     */
    protected int chosenGenderOneBased;
    protected int chosenReligionOneBased;
    protected int chosenStudyRoutineOneBased;
    protected Button skipAuthBtn;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.forum_register_activity;
    }

    @Override
    protected int getPageTitle() {
        return R.string.title_activity_forum_register;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This flag is set after super.onCreate, so the base activity only sees it at the points
        // where it reads the flag later.
        showHamburgerInsteadOfArrow = true; // lets show the hamburger and not the arrow

        waitIndicator = findViewById(R.id.forum_register_activity_loading);

        firstNameET = findViewById(R.id.forum_register_activity_firstname);
        lastNameET = findViewById(R.id.forum_register_activity_lastname);
        emailET = findViewById(R.id.forum_register_activity_email);
        usernameET = findViewById(R.id.forum_register_activity_username);
        passET = findViewById(R.id.forum_register_activity_password);
        rePassET = findViewById(R.id.forum_register_activity_repeat_password);

        // All six mandatory fields share this activity as their TextWatcher. Any edit in any of
        // them re-runs the enable check on the action button.
        firstNameET.addTextChangedListener(this);
        lastNameET.addTextChangedListener(this);
        emailET.addTextChangedListener(this);
        usernameET.addTextChangedListener(this);
        passET.addTextChangedListener(this);
        rePassET.addTextChangedListener(this);

        // details arrow and holder
        extraUserDetailsLabel = findViewById(R.id.forum_register_activity_more_details_label);
        // since extra lines text (when in hebrew) is treated as text and not as the
        // other texts as blocks need to fix the alignment when hebrew is the locale
        boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        // The Hebrew check also covers the legacy "ji" code. Locale normalizes both "iw" and "ji",
        // so comparing getLanguage() output catches either form the platform reports.
        if (isHebrew)
            extraUserDetailsLabel.setGravity(Gravity.RIGHT);

        extraUserDetailsView = findViewById(R.id.forum_register_activity_extra_user_details);

        ImageView detailsArrow = findViewById(R.id.forum_register_activity_details_arrow);
        detailsArrow.setImageResource(R.drawable.ic_round_red_bg_down_arrow_48);

        detailsArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onExtraDetailsArrowClicked(view);
            }
        });

        // details inner elements
        genderET = findViewById(R.id.forum_register_extra_details_layout_gender);
        birthYearET = findViewById(R.id.forum_register_extra_details_layout_birth_year);
        cityResidenceET = findViewById(R.id.forum_register_extra_details_layout_residence);
        occupationET = findViewById(R.id.forum_register_extra_details_layout_occupation);
        religionAffiliationET = findViewById(R.id.forum_register_extra_details_layout_religion_affiliation);
        studyRoutineET = findViewById(R.id.forum_register_extra_details_layout_study_routine);
        facebookET = findViewById(R.id.forum_register_extra_details_layout_facebook);
        webPageET = findViewById(R.id.forum_register_extra_details_layout_webpage);
        helpAreasET = findViewById(R.id.forum_register_extra_details_layout_help_areas);
        otherDetailsET = findViewById(R.id.forum_register_extra_details_layout_other_details);
        isMagidCB = findViewById(R.id.forum_register_extra_details_layout_is_magid);

        // these fields should be "pressable"
        religionAffiliationET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReligionAffiliationDialog();
            }
        });
        // Resetting to 0 makes the dialogs open with the first item marked and the server receive
        // 0 when no choice is made. The update screen overwrites these values once the fetched
        // details arrive.
        chosenReligionOneBased = 0;
        studyRoutineET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStudyRoutineDialog();
            }
        });
        chosenStudyRoutineOneBased = 0;
        genderET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGenderDialog();
            }
        });
        chosenGenderOneBased = 0;

        policyRulesCB = findViewById(R.id.forum_register_activity_rules_checkbox);
        /* lets handle the hyperlink mechanism */
        String fullMessage = getString(R.string.forum_policy_agreement_msg);
        String hyperlinkText = getString(R.string.forum_policy_agreement_msg_hyperlink_part);
        int startHyperlinkIndex = fullMessage.indexOf(hyperlinkText);
        // lets make sure our failsafe is also in place and possible crash prevented, though this can never be
        if (startHyperlinkIndex != -1) {
            // The end index is exclusive. For example, a link part of length 5 found at 10 covers
            // characters 10 through 14.
            int endHyperlinkIndex = startHyperlinkIndex + hyperlinkText.length();
            Spannable spannableMsg = new SpannableString(fullMessage);
            spannableMsg.setSpan(new URLSpan(FORUM_POLICY_LINK), startHyperlinkIndex,
                    endHyperlinkIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            policyRulesCB.setText(spannableMsg);
            // Without LinkMovementMethod the URLSpan is drawn but does not react to taps.
            policyRulesCB.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Ticking the policy box is one of the enable conditions, so it re-runs the same check as
        // the text fields.
        policyRulesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                resetActionBtnStateByConditions();
            }
        });

        actBtn = findViewById(R.id.forum_register_activity_act_btn);
        actBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doMainAction(view);
            }
        });

        skipAuthBtn = findViewById(R.id.forum_register_activity_skip_auth_btn);
        skipAuthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if no authorization of the forum then lets make sure we do not have any forum user stored inside
                // this way we make sure the user is being seen as logged out and browsing the forum
                hideKeyboard(view);
                // clear any possible forum meta data that may exist
                ((DYApp) getApplication()).clearForumMetaData();
                // Forum metadata is cleared before the forum screen starts, so the forum opens as
                // a logged-out visitor. Finishing keeps this screen off the back stack.
                Intent intent = new Intent(ForumRegisterActivity.this, ForumMainActivty.class);
                startActivity(intent);
                finish(); // we are done with this activty, lets finish it
            }
        });

        addToMailingCB = findViewById(R.id.forum_register_activity_add_to_mailing);

        // make sure the user gets the flow and focus
        usernameET.requestFocus();
    }

    /**
     * This method toggles the extra-details panel on its current visibility. The view passed in
     * must be the arrow ImageView, because it is cast without a check.
     */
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
            extraUserDetailsLabel.setText(R.string.tap_arrow_to_add_personal_details);
        }
    }

    /**
     * The order of this list must follow the server's one-based religion indices. The position
     * chosen plus one is what gets stored and sent.
     */
    private void showReligionAffiliationDialog() {
        String title = getString(R.string.religion_affiliation);
        // for this dialog we will simply pass a list of texts
        ArrayList<String> texts = new ArrayList<>();
        texts.add(getString(R.string.religion_social_def_nothing));
        texts.add(getString(R.string.religion_social_def_traditional));
        texts.add(getString(R.string.religion_social_def_dati_leumi));
        texts.add(getString(R.string.religion_social_def_charedi_leumi));
        texts.add(getString(R.string.religion_social_def_modern_charedi));
        texts.add(getString(R.string.religion_social_def_charedi));
        texts.add(getString(R.string.religion_social_def_litvak));
        texts.add(getString(R.string.religion_social_def_chasidish));
        texts.add(getString(R.string.religion_social_def_other));

        // we need to have chosen one that is zero based index but we come one based from server
        int zeroBasedChosenVal = (chosenReligionOneBased > 0) ? (chosenReligionOneBased - 1) : 0;

        TextItemsListDialog dialog = TextItemsListDialog.newInstance(zeroBasedChosenVal, title, texts, this);
        dialog.show(getSupportFragmentManager(), RELIGION_AFFILIATION_DIALOG_TAG);
    }

    /**
     * The order here must match the server's one-based study routine indices, as with the religion
     * list.
     */
    private void showStudyRoutineDialog() {
        String title = getString(R.string.daf_yomi_study_routine);
        // for this dialog we will simply pass a list of texts
        ArrayList<String> texts = new ArrayList<>();
        texts.add(getString(R.string.study_routine_always));
        texts.add(getString(R.string.study_routine_usually));
        texts.add(getString(R.string.study_routine_seldom));
        texts.add(getString(R.string.study_routine_never));

        // we need to have chosen one that is zero based index but we come one based from server
        int zeroBasedChosenVal = (chosenStudyRoutineOneBased > 0) ? (chosenStudyRoutineOneBased - 1) : 0;

        TextItemsListDialog dialog = TextItemsListDialog.newInstance(zeroBasedChosenVal, title, texts, this);
        dialog.show(getSupportFragmentManager(), STUDY_ROUTINE_DIALOG_TAG);
    }

    /**
     * Male is first and female second, so the one-based gender values are 1 and 2, with 0 meaning
     * unset.
     */
    private void showGenderDialog() {
        String title = getString(R.string.gender);
        // for this dialog we will simply pass a list of texts
        ArrayList<String> texts = new ArrayList<>();
        texts.add(getString(R.string.male));
        texts.add(getString(R.string.female));

        // we need to have chosen one that is zero based index but we come one based from server
        int zeroBasedChosenVal = (chosenGenderOneBased > 0) ? (chosenGenderOneBased - 1) : 0;

        TextItemsListDialog dialog = TextItemsListDialog.newInstance(zeroBasedChosenVal, title, texts, this);
        dialog.show(getSupportFragmentManager(), GENDER_DIALOG_TAG);
    }

    /**
     * The indicator is shown before validation, so every failure path has to hide it again, either
     * here or in the task callbacks.
     */
    protected void doMainAction(View view) {
        hideKeyboard(view);
        waitIndicator.setVisibility(View.VISIBLE);
        // the first one we want are the mandatory fields, so lets also check password matching and the email validity
        if (ensureInputDataForRegister()) {
            ForumUser validatedUser = new ForumUser();
            // set the mandatory fields first
            validatedUser.setName(firstNameET.getText().toString(), lastNameET.getText().toString());
            validatedUser.setEmail(emailET.getText().toString());
            validatedUser.setUsername(usernameET.getText().toString());
            // The password is sent once. The repeat field is used only for the match check.
            validatedUser.setPass(passET.getText().toString());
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
            // The mailing flag is set only when the box is checked. Otherwise ForumUser keeps
            // whatever default it has.
            if (addToMailingCB.isChecked())
                validatedUser.setAddToMailing();

            RegisterForumUserTask task = new RegisterForumUserTask(validatedUser);
            task.setCallback(this);
            task.execute(this);
        } else
            waitIndicator.setVisibility(View.GONE);
    }

    /**
     * The email must match the platform's general address pattern, and both password fields must
     * be equal. Only the first failing rule produces an error dialog, and an empty password pair
     * counts as equal.
     */
    private boolean ensureInputDataForRegister() {
        // ensure correct email and password matching
        boolean res = false;

        // first email
        Editable emailValue = emailET.getText();
        if (Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
            // ok, now password must match
            if (passET.getText().toString().equals(rePassET.getText().toString()))
                res = true;
            else
                DYApp.showErrorDialog(getString(R.string.error_passwords_not_match), this, null);
        } else {
            DYApp.showErrorDialog(getString(R.string.error_email_not_valid), this, null);
        }

        return res;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the final text matters for the enable check, so the two other TextWatcher callbacks
        // are left empty.
        resetActionBtnStateByConditions();
    }

    /**
     * This only checks that the fields are non-empty. Email format and password match are checked
     * later, on tap, in ensureInputDataForRegister.
     */
    protected void resetActionBtnStateByConditions() {
        // all mandatory fields must be filled and the policy rules accepted
        if (firstNameET.getText().length() > 0 && lastNameET.getText().length() > 0 &&
                emailET.getText().length() > 0 && usernameET.getText().length() > 0 &&
                passET.getText().length() > 0 && rePassET.getText().length() > 0 &&
                policyRulesCB.isChecked())
            actBtn.setEnabled(true);
        else
            actBtn.setEnabled(false);
    }

    @Override
    public void onEntrySucceed(ForumUser user) {
        // we got success for the register, now lets just enter the forum with this user
        waitIndicator.setVisibility(View.GONE);

        // need to get the token out and save it in the shared preferences
        DYApp app = (DYApp) getApplication();
        // The token from the server is what marks the app as logged in to the forum. The username
        // is taken from the field, not from the returned user.
        app.setForumUserExtra(user.getToken());
        app.setForumUserName(usernameET.getText().toString());
        Intent intent = new Intent(this, ForumMainActivty.class);
        startActivity(intent);

        // close the register activity since it is of no meaning now
        finish();
    }

    @Override
    public void onEntryError(ForumUser user, int error, String extraMsg) {
        waitIndicator.setVisibility(View.GONE);
        // This assumes the task always passes a non-null user. A null one would throw here before
        // any dialog is shown.
        Log.d(TAG, String.format(Locale.ENGLISH, "Got error for user %s with type: %d and extra msg: %s",
                user.getUsername(), error, extraMsg));

        // error type 52 carries a message from the server to show as is
        if (52 == error)
            DYApp.showErrorDialog(extraMsg, this, null);
        else
            DYApp.showErrorDialog(getString(R.string.general_error), this, null);
    }

    // callback from the dialogs choosing religion status and study routine and gender
    @Override
    public void onItemChosen(String tag, int chosenIndex) {
        switch (tag) {
            // The chosen index is zero-based from the dialog and is stored one-based, so picking
            // the first row stores 1.
            case RELIGION_AFFILIATION_DIALOG_TAG:
                // we got the religion affiliation choice, lets store it and use it
                chosenReligionOneBased = chosenIndex + 1;
                // The one-based value is narrowed to a byte for the lookup. This is fine for these
                // short lists.
                religionAffiliationET.setText(User.getReligionStatusByIndex(this, (byte) chosenReligionOneBased));
                break;
            case STUDY_ROUTINE_DIALOG_TAG:
                chosenStudyRoutineOneBased = chosenIndex + 1;
                studyRoutineET.setText(User.getStudyRoutineByIndex(this, (byte) chosenStudyRoutineOneBased));
                break;
            case GENDER_DIALOG_TAG:
                chosenGenderOneBased = chosenIndex + 1;
                genderET.setText(User.getGenderByIndex(this, chosenGenderOneBased));
                break;
            default:
                Log.e(TAG, "Got unsupported dialog tag of: " + tag);
        }
    }

    @Override
    public void onCancel(String dialogTag) {

    }
}
