/*
 * Tests the forum account flows: registering, logging in with a password, sessions restored from
 * storage, skipping the login, recovering a password, updating details and logging out. Each test
 * drives the real screens through the ForumTesting helpers (open, type, click) and then checks the
 * next started activity, the dialog text and the forum user name and token that app() holds.
 * Usernames, passwords and server texts come from ForumTesting's fixed accounts. Tests that create
 * data, such as a new account, add System.nanoTime() to the name so that a second run never finds
 * the name already taken.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.ForumTesting.app;
import static com.quatatra.dafyomi.fragments.ForumTesting.dialogMessage;
import static com.quatatra.dafyomi.fragments.ForumTesting.logIn;
import static com.quatatra.dafyomi.fragments.ForumTesting.open;
import static com.quatatra.dafyomi.fragments.ForumTesting.openNext;
import static com.quatatra.dafyomi.fragments.ForumTesting.saveSession;
import static com.quatatra.dafyomi.fragments.ForumTesting.text;
import static com.quatatra.dafyomi.fragments.ForumTesting.type;
import static com.quatatra.dafyomi.fragments.ForumTesting.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The forum account, from the login screen the Forum menu item opens. */
@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {

    /**
     * One hour in milliseconds, 3,600,000. The session tests use it to place a saved session on
     * either side of 48 hours: 47 * HOUR is 169,200,000 ms and 49 * HOUR is 176,400,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void registerEntersTheForumAsTheNewUser() {
        // Starts from the login page and follows its register button, so the register screen is
        // reached the way a user reaches it.
        ForumLoginActivity login = open(ForumLoginActivity.class);
        login.findViewById(R.id.forum_login_activity_go_to_register_btn).performClick();
        ForumRegisterActivity register = openNext(login, ForumRegisterActivity.class);

        // The nanoTime suffix makes the name new on every run, so the server does not refuse it as
        // taken.
        String username = "new" + System.nanoTime();
        fillRegisterForm(register, username, "rivka@mail.example");
        // The act button is enabled only once every required field is filled and the rules
        // checkbox is checked, as fillRegisterForm does.
        View act = register.findViewById(R.id.forum_register_activity_act_btn);
        assertTrue(act.isEnabled());
        act.performClick();

        // Success is shown by the next started activity being ForumMainActivty, with the app
        // holding the new name and a non-null token.
        assertEquals(ForumMainActivty.class.getName(), waitForNext(register).getComponent().getClassName());
        assertEquals(username, app().getForumUserName());
        assertNotNull(app().getForumUserExtra());
        // the account is stored: its password now logs in
        logIn(username, "pass123");
    }

    @Test
    public void registerRefusesMissingFieldsAnInvalidEmailAndATakenName() {
        // Opens the register screen directly and walks through three refusals in order: a missing
        // field, then a bad email, then a taken name.
        ForumRegisterActivity register = open(ForumRegisterActivity.class);
        View act = register.findViewById(R.id.forum_register_activity_act_btn);
        // Fills everything with a malformed email, then clears the last name: an empty required
        // field keeps the act button disabled, so no request can be sent.
        fillRegisterForm(register, "yosef_l", "not-an-email");
        type(register, R.id.forum_register_activity_lastname, "");
        assertFalse(act.isEnabled());

        // With the last name restored the button works again, and the email format is checked on
        // click, not while typing.
        type(register, R.id.forum_register_activity_lastname, "כהן");
        act.performClick();
        assertEquals(register.getString(R.string.error_email_not_valid), dialogMessage());
        // The error dialog is closed before the form is edited again.
        ShadowDialog.getLatestDialog().dismiss();

        // A valid, unused email gets past the local checks, so the server is asked, and it refuses
        // because "yosef_l" is already a stored account.
        type(register, R.id.forum_register_activity_email, "yosef2@mail.example");
        act.performClick();
        assertEquals(ForumTesting.USERNAME_TAKEN, dialogMessage());
        // After either refusal the screen stays: no activity is started.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void logInWithThePasswordEntersTheForum() {
        // Uses a fixed account whose password is "amud613".
        ForumLoginActivity login = open(ForumLoginActivity.class);
        type(login, R.id.forum_login_activity_username, "chaim_k");
        type(login, R.id.forum_login_activity_password, "amud613");
        login.findViewById(R.id.forum_login_activity_act_btn).performClick();

        ForumMainActivty main = openNext(login, ForumMainActivty.class);
        // The greeting is the welcome string, a single space, then the user name.
        assertEquals(main.getString(R.string.welcome) + " chaim_k", text(main.getWindow().getDecorView(),
                R.id.forum_main_hello_user));
        assertNotNull(app().getForumUserExtra());
    }

    @Test
    public void aWrongPasswordShowsTheServersTextAndStays() {
        // Same user as the previous test with a wrong password: the dialog shows the server's own
        // text instead of a local string.
        ForumLoginActivity login = open(ForumLoginActivity.class);
        type(login, R.id.forum_login_activity_username, "chaim_k");
        type(login, R.id.forum_login_activity_password, "wrong");
        login.findViewById(R.id.forum_login_activity_act_btn).performClick();

        assertEquals(ForumTesting.WRONG_PASSWORD, dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves no forum user in the app.
        assertNull(app().getForumUserName());
    }

    @Test
    public void aSessionSavedWithin48HoursSkipsTheLoginPage() {
        // A session saved 47 hours ago is inside the 48-hour window, so the login page goes
        // straight on to ForumMainActivty without asking; the saved token "any" is never checked.
        saveSession("yosef_l", "any", System.currentTimeMillis() - 47 * HOUR);
        ForumLoginActivity login = open(ForumLoginActivity.class);
        assertEquals(ForumMainActivty.class.getName(), waitForNext(login).getComponent().getClassName());
    }

    @Test
    public void anOlderSessionIsRenewedByItsTokenAndAnUnknownTokenIsIgnored() {
        // Logs in for real so that the server knows the token saved next.
        logIn("yosef_l", "daf2711");
        String token = app().getForumUserExtra();

        // The session is 49 hours old, past the window, so the page renews it with the server
        // using the token. The saved name is "someone", but after renewal the app's user is
        // "yosef_l": the name comes back from the server for that token, not from storage.
        saveSession("someone", token, System.currentTimeMillis() - 49 * HOUR);
        ForumLoginActivity login = open(ForumLoginActivity.class);
        waitForNext(login);
        assertEquals("yosef_l", app().getForumUserName());

        // A token the server does not know: the page waits for the loading view to go GONE and
        // then stays, with no activity started and no error dialog.
        saveSession("someone", "no-such-token", System.currentTimeMillis() - 49 * HOUR);
        ForumLoginActivity again = open(ForumLoginActivity.class);
        Loopers.idleUntil(() -> again.findViewById(R.id.forum_login_activity_loading).getVisibility() == View.GONE);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void skipEntersWithoutAUserAndDontShowAgainSkipsTheNextTime() {
        // Checking "do not show again" before skipping stores the choice, so that a later open of
        // the login page moves on by itself.
        ForumLoginActivity login = open(ForumLoginActivity.class);
        ((CheckBox) login.findViewById(R.id.forum_login_do_not_show_again_checkbox)).setChecked(true);
        login.findViewById(R.id.forum_login_activity_skip_auth_btn).performClick();
        assertEquals(ForumMainActivty.class.getName(), waitForNext(login).getComponent().getClassName());
        // Skipping enters the forum with no user name set.
        assertNull(app().getForumUserName());

        // A fresh login page now moves straight on to ForumMainActivty.
        ForumLoginActivity next = open(ForumLoginActivity.class);
        assertEquals(ForumMainActivty.class.getName(), waitForNext(next).getComponent().getClassName());

        // "sign in" from the forum menu shows the page all the same
        Intent fromMenu = new Intent(app(), ForumLoginActivity.class)
                .putExtra(ForumLoginActivity.EXTRA_IS_CALLED_FROM_FORUM_MENU, true);
        // With EXTRA_IS_CALLED_FROM_FORUM_MENU set, the stored skip choice is ignored and the page
        // stays.
        ForumLoginActivity signIn = open(ForumLoginActivity.class, fromMenu);
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void recoverAPasswordByEmail() {
        // The forgot-password label switches the page into recovery mode, and the radio button
        // chooses recovery by email; the username field then takes the address.
        ForumLoginActivity login = open(ForumLoginActivity.class);
        login.findViewById(R.id.forum_login_activity_forgot_pass_label).performClick();
        login.findViewById(R.id.forum_login_activity_recover_by_email_radio).performClick();
        View send = login.findViewById(R.id.forum_login_activity_act_btn);
        type(login, R.id.forum_login_activity_username, "chaim.cohen");
        // A plain name is not an email address, so the send button stays disabled until the text
        // contains one.
        assertFalse(send.isEnabled());

        type(login, R.id.forum_login_activity_username, "chaim.cohen@mail.example");
        send.performClick();
        assertEquals(login.getString(R.string.recover_pass_done_ok), dialogMessage());
    }

    @Test
    public void recoveringAnUnknownUserShowsTheServersText() {
        // Recovery mode without choosing email, so the text is sent as a user name.
        ForumLoginActivity login = open(ForumLoginActivity.class);
        login.findViewById(R.id.forum_login_activity_forgot_pass_label).performClick();
        type(login, R.id.forum_login_activity_username, "nobody_here");
        login.findViewById(R.id.forum_login_activity_act_btn).performClick();
        // The dialog text ends with the name, a newline and the server's reply; anything before
        // the name is not checked.
        assertTrue(dialogMessage().endsWith("nobody_here\n" + ForumTesting.NO_SUCH_USER));
    }

    @Test
    public void aRecoveryAnsweredAfterTheScreenIsGoneShowsNoDialog() {
        // Builds the activity with a controller, not with open(), so the test can destroy it while
        // a request is still in flight.
        ActivityController<ForumLoginActivity> controller = Robolectric.buildActivity(ForumLoginActivity.class).setup().visible();
        ForumLoginActivity login = controller.get();
        login.findViewById(R.id.forum_login_activity_forgot_pass_label).performClick();
        type(login, R.id.forum_login_activity_username, "chaim_k");
        AtomicBoolean finished = new AtomicBoolean();
        // Registered before the click so the finish event cannot be missed. Only the request whose
        // tag ends with the user name counts; String.valueOf turns a null tag into "null" instead
        // of throwing.
        app().getVolleyReqQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && String.valueOf(request.getTag()).endsWith("chaim_k")) {
                finished.set(true);
            }
        });
        login.findViewById(R.id.forum_login_activity_act_btn).performClick();
        // The screen is paused, stopped and destroyed before the server answers.
        controller.pause().stop().destroy();
        // Waits for the recovery request to finish, so the answer has arrived before the check
        // that no dialog was shown for the destroyed screen.
        Loopers.idleUntil(finished::get);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDetailsStoresTheChangedDetails() {
        // Update needs a logged-in user, whose stored details fill the form.
        logIn("david_m", "shas2020");
        ForumUpdateDetailsActivity update = open(ForumUpdateDetailsActivity.class);
        View root = update.getWindow().getDecorView();
        // The details load asynchronously, so the test waits until the first name is filled before
        // reading any field.
        Loopers.idleUntil(() -> text(root, R.id.forum_register_activity_firstname).length() > 0);
        assertEquals("דוד", text(root, R.id.forum_register_activity_firstname));
        assertEquals("david_m", text(root, R.id.forum_register_activity_username));
        // The user name is shown but cannot be edited.
        assertFalse(root.findViewById(R.id.forum_register_activity_username).isEnabled());

        type(update, R.id.forum_register_extra_details_layout_occupation, "מתכנת");
        ((CheckBox) update.findViewById(R.id.forum_register_activity_rules_checkbox)).setChecked(true);
        update.findViewById(R.id.forum_register_activity_act_btn).performClick();
        assertEquals(update.getString(R.string.details_updated_successfully), dialogMessage());

        // A second screen, loaded from the server again, shows the changed occupation, so the
        // change was stored and not only kept in the form.
        ForumUpdateDetailsActivity again = open(ForumUpdateDetailsActivity.class);
        View againRoot = again.getWindow().getDecorView();
        Loopers.idleUntil(() -> text(againRoot, R.id.forum_register_activity_firstname).length() > 0);
        assertEquals("מתכנת", text(againRoot, R.id.forum_register_extra_details_layout_occupation));
    }

    @Test
    public void logOutClearsTheUser() {
        logIn("yosef_l", "daf2711");
        ForumMainActivty main = open(ForumMainActivty.class);
        // Logging out from the menu clears both the name and the token at once and hides the
        // greeting.
        ForumTesting.selectTitled(main, R.string.action_log_out);
        assertNull(app().getForumUserName());
        assertNull(app().getForumUserExtra());
        assertEquals(View.GONE, main.findViewById(R.id.forum_main_hello_user).getVisibility());
        // An always-true condition, used here to let queued main-thread work run before the
        // toolbar menu is read.
        Loopers.idleUntil(() -> true);
        Menu shown = ((Toolbar) main.findViewById(R.id.base_activity_toolbar)).getMenu(); // as the toolbar shows it
        List<String> titles = new ArrayList<>();
        // Collects the titles of the items on the toolbar's own menu, as shown after logout.
        for (int i = 0; i < shown.size(); i++) {
            titles.add(String.valueOf(shown.getItem(i).getTitle()));
        }
        assertTrue(titles.contains(main.getString(R.string.action_sign_in)));
        assertFalse(titles.contains(main.getString(R.string.action_log_out)));
        // The menu now offers sign-in, and choosing it opens the login page.
        ForumTesting.selectTitled(main, R.string.action_sign_in);
        assertEquals(ForumLoginActivity.class.getName(), waitForNext(main).getComponent().getClassName());
    }

    /**
     * Fills every field the register form needs with valid values except the given username and
     * email, and checks the rules box; the password and its repeat match, both "pass123".
     */
    private static void fillRegisterForm(ForumRegisterActivity register, String username, String email) {
        type(register, R.id.forum_register_activity_firstname, "רבקה");
        type(register, R.id.forum_register_activity_lastname, "שפירא");
        type(register, R.id.forum_register_activity_email, email);
        type(register, R.id.forum_register_activity_username, username);
        type(register, R.id.forum_register_activity_password, "pass123");
        type(register, R.id.forum_register_activity_repeat_password, "pass123");
        ((CheckBox) register.findViewById(R.id.forum_register_activity_rules_checkbox)).setChecked(true);
    }
}
