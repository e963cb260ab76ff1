/*
 * Drives the join and login screens through their views and checks what lands in the cloud
 * database and in the local user and record stores. Each test builds its activity, fills the form
 * with the helpers below, clicks, and calls idle so the auth and database callbacks run before the
 * assertions. The cloud paths written and read here are Users/uid, Family/uid/key and
 * BP_History/uid/userKey/pushId. The login tests seed these paths themselves, then check what the
 * app stores locally.
 */
package com.midarel.bp.Login_JoinUs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.midarel.bp.AppTestBase;
import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.MainFragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Sign-up, log-in and the password reset, against the Firebase stand-ins.
 */
public class AccountTest extends AppTestBase {

    /**
     * Sets the text of an EditText found by id on the given activity.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the error set on the field by form validation, null when the field passed.
     */
    private static CharSequence error(android.app.Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    /**
     * Builds a join form that passes every check, so a test can break one field at a time. The
     * picker values are wheel positions, not stored values: the sign-up test shows weight position
     * 60 stored as "70", height position 80 as "180" and gender position 0 as "Female".
     */
    private JoinUsActivity filledJoinForm(String email) {
        JoinUsActivity join = Robolectric.buildActivity(JoinUsActivity.class).setup().get();
        type(join, R.id.edt_username, "Ann");
        type(join, R.id.edt_email, email);
        type(join, R.id.edt_password, "secret123");
        type(join, R.id.edt_phone, "0123456789");
        type(join, R.id.edt_city, "Leeds");
        join.findViewById(R.id.edt_gender).performClick();
        pick(0);
        join.findViewById(R.id.edt_weight).performClick();
        pick(60);
        join.findViewById(R.id.edt_height).performClick();
        pick(80);
        ((CheckBox) join.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        return join;
    }

    @Test
    public void signUpCreatesTheAccountItsEntriesAndTheLocalUser() {
        // A local user already exists before sign-up, so the test can check that it is uploaded
        // under Family and that the new owner gets the next index, the _2 suffix.
        UserInfo kid = addUser("Kid", 0);
        kid.Height = 120;
        kid.Birthday = "2015-06-01";
        app.getUserManage().UpdateUser(kid);
        String email = newEmail();
        JoinUsActivity join = filledJoinForm(email);

        join.findViewById(R.id.btn_joinus).performClick();
        idle();

        // Sign-up has signed the new account in, so its uid locates the cloud entries.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DataSnapshot owner = read("Users/" + uid);
        assertEquals("Ann", owner.child("UserName").getValue());
        assertEquals(email, owner.child("Email_ID").getValue());
        assertEquals("Female", owner.child("Gender").getValue());
        assertEquals("70", owner.child("Weight").getValue());
        assertEquals("180", owner.child("Height").getValue());
        assertEquals(uid + "_2", owner.child("User_ID").getValue());
        DataSnapshot family = read("Family/" + uid).getChildren().iterator().next();
        assertEquals("Kid", family.child("UserName").getValue());
        assertEquals("120", family.child("Height").getValue());
        assertEquals("2015-06-01", family.child("Birthday").getValue());

        // The owner from the form becomes the app's current local user, with the picked values
        // converted the same way as in the cloud.
        UserInfo current = app.getCurrentUser();
        assertEquals("Ann", current.Name);
        assertEquals(0, current.Sex);
        assertEquals(70, current.Weight);
        assertEquals(180, current.Height);
        assertEquals(MainFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpFormChecks() {
        // Each case starts from a new valid form and breaks one field, so the error can only come
        // from that field. The field errors are asserted right after the click, without idle, so
        // validation sets them synchronously.
        JoinUsActivity join = filledJoinForm(newEmail());
        type(join, R.id.edt_username, "");
        join.findViewById(R.id.btn_joinus).performClick();
        assertNotNull(error(join, R.id.edt_username));

        join = filledJoinForm("ann@");
        join.findViewById(R.id.btn_joinus).performClick();
        assertNotNull(error(join, R.id.edt_email));

        join = filledJoinForm(newEmail());
        type(join, R.id.edt_password, "short");
        join.findViewById(R.id.btn_joinus).performClick();
        assertNotNull(error(join, R.id.edt_password));

        join = filledJoinForm(newEmail());
        type(join, R.id.edt_phone, "12345");
        join.findViewById(R.id.btn_joinus).performClick();
        assertNotNull(error(join, R.id.edt_phone));

        // An unchecked privacy box gives a toast instead of a field error, and no account is
        // created.
        join = filledJoinForm(newEmail());
        ((CheckBox) join.findViewById(R.id.cbPrivacyPolicy)).setChecked(false);
        join.findViewById(R.id.btn_joinus).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please Agree"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void addressesWithSubdomainsDigitsHyphensOrCapitalsSignUpLogInAndReset() {
        // The domain gets an extra label with a capital, a digit and a hyphen in front of the
        // usual one, to show the address check accepts it on all three screens.
        String email = newEmail().replace("@", "@Mail-2.");
        filledJoinForm(email).findViewById(R.id.btn_joinus).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signs out so the next step goes through the login screen.
        FirebaseAuth.getInstance().signOut();

        logIn(email, "secret123");
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(resetPassword(email).startsWith("We have sent you instructions"));
    }

    /**
     * Ticks the privacy box as well as filling the form, and idles so login and the data reload
     * that follows both finish before returning.
     */
    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, password);
        ((CheckBox) login.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        idle();
        return login;
    }

    /**
     * Writes one reading the way the app reads it back: every field as a string, with Sys varying
     * and the other values fixed.
     */
    private static void reading(String path, String userId, String time, int sys) {
        cloud(path).child("User_ID").setValue(userId);
        cloud(path).child("dateTime").setValue(time);
        cloud(path).child("Sys").setValue(String.valueOf(sys));
        cloud(path).child("Dia").setValue("80");
        cloud(path).child("Pulse").setValue("70");
        cloud(path).child("lhb").setValue("0");
    }

    @Test
    public void logInReloadsTheAccountsUsersAndReadings() {
        String email = newEmail();
        String uid = signUp(email, "secret123");
        FirebaseAuth.getInstance().signOut();
        cloud("Users/" + uid + "/UserName").setValue("Ann");
        cloud("Users/" + uid + "/Email_ID").setValue(email);
        cloud("Users/" + uid + "/Gender").setValue("Female");
        cloud("Users/" + uid + "/ContactNo").setValue("0123456789");
        cloud("Users/" + uid + "/Weight").setValue("70");
        cloud("Users/" + uid + "/Height").setValue("168");
        cloud("Users/" + uid + "/Birthday").setValue("1980-04-02");
        cloud("Users/" + uid + "/Index").setValue("1");
        cloud("Users/" + uid + "/User_ID").setValue(uid + "_1");
        String kid = "05032021093015_2";
        cloud("Family/" + uid + "/" + kid + "/UserName").setValue("Kid");
        cloud("Family/" + uid + "/" + kid + "/Weight").setValue("30");
        cloud("Family/" + uid + "/" + kid + "/Height").setValue("120");
        cloud("Family/" + uid + "/" + kid + "/Birthday").setValue("2015-06-01");
        cloud("Family/" + uid + "/" + kid + "/Index").setValue("2");
        cloud("Family/" + uid + "/" + kid + "/User_ID").setValue(kid);
        reading("BP_History/" + uid + "/" + uid + "/-a", uid + "_1", "05 Mar 2026 08:00:00", 121);
        reading("BP_History/" + uid + "/" + kid + "/-b", kid, "06 Mar 2026 09:30:00", 101);
        // A local user from before the login; the two users found afterwards show that login
        // replaces it.
        addUser("Stale", 1);

        logIn(email, "secret123");

        List<UserInfo> users = app.getUserManage().queryNew();
        assertEquals(2, users.size());
        assertEquals("Ann", users.get(0).Name);
        assertEquals(1, users.get(0).Selected);
        assertEquals(168, users.get(0).Height);
        assertEquals("1980-04-02", users.get(0).Birthday);
        assertEquals("Kid", users.get(1).Name);
        assertEquals(120, users.get(1).Height);
        assertEquals("2015-06-01", users.get(1).Birthday);
        // Local indexes come from the cloud Index fields, 1 for the owner and 2 for the family
        // member, and a from-time of 0 returns all of a user's records.
        List<RecordInfo> annRecords = app.getRecordManage().query(1, 0);
        assertEquals(1, annRecords.size());
        assertEquals(121, annRecords.get(0).Sys);
        assertEquals(101, app.getRecordManage().query(2, 0).get(0).Sys);
        // the history is read once, after the users are stored: one main screen
        Intent main = nextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());
        // The start flag is masked so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A second started activity would mean the history was read and the main screen opened
        // twice.
        assertNull(nextStartedActivity());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void readingDatesRoundTripInAnyLanguageAndOneThatDoesNotParseIsSkipped() throws Exception {
        // The expected time is parsed with English month names, so it does not depend on the
        // German configuration the test runs under.
        long time = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).parse("05 Mar 2026 08:00:00").getTime();
        RecordInfo record = new RecordInfo();
        record.DateTime = time;
        record.Sys = 121;
        // The record belongs to a local user that exists before sign-up, so sign-up uploads it and
        // the test can read back the date text it wrote.
        app.getRecordManage().AddRecord(addUser("Kid", 0).Index, record);
        String email = newEmail();
        filledJoinForm(email).findViewById(R.id.btn_joinus).performClick();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Takes the first reading of the first user under this account's history, the only one
        // written.
        DataSnapshot written = read("BP_History/" + uid).getChildren().iterator().next().getChildren().iterator().next();
        assertEquals("05 Mar 2026 08:00:00", written.child("dateTime").getValue());
        FirebaseAuth.getInstance().signOut();
        // as a German phone once wrote it: it does not parse, so it is skipped
        reading("BP_History/" + uid + "/" + uid + "/-b", uid + "_2", "05 März 2026 09:00:00", 131);

        logIn(email, "secret123");

        // After login the uploaded reading comes back under index 1 with the same time, while the
        // owner at index 2 has none because its only reading was skipped.
        List<RecordInfo> kidRecords = app.getRecordManage().query(1, 0);
        assertEquals(1, kidRecords.size());
        assertEquals(time, kidRecords.get(0).DateTime);
        assertEquals(0, app.getRecordManage().query(2, 0).size());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheLocalData() {
        String email = newEmail();
        signUp(email, "secret123");
        FirebaseAuth.getInstance().signOut();
        addUser("Stale", 1);

        logIn(email, "wrong-password");

        assertEquals("The password is invalid or the user does not have a password.", ShadowToast.getTextOfLatestToast());
        assertEquals("Stale", app.getCurrentUser().Name);
        assertNull(nextStartedActivity());
    }

    /**
     * Searches the view tree depth first and returns the first Button whose text equals the given
     * text, or null when none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The forgot-password popup is reached through the latest dialog and its button found by its
     * text, since the test has no id for it. The answer is the message of the alert dialog shown
     * afterwards.
     */
    private String resetPassword(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edt_email, email);
        login.findViewById(R.id.btn_ForgotPassword).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        button(popup.getWindow().getDecorView(), "Submit").performClick();
        idle();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) answer.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void forgotPasswordSendsTheResetOrShowsTheFailure() {
        String email = newEmail();
        signUp(email, "secret123");
        FirebaseAuth.getInstance().signOut();

        assertTrue(resetPassword(email).startsWith("We have sent you instructions"));
        assertTrue(FirebaseAuth.getPasswordResetMails().contains(email));

        assertTrue(resetPassword(newEmail()).startsWith("There is no user record"));
    }
}
