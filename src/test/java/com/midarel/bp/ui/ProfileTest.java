/*
 * Exercises ProfileActivity in add and edit mode against a signed-up owner whose cloud Users node
 * holds User_ID, ContactNo and City. Each child editor is started for a result. The helpers build
 * it from the recorded intent, type and save, and feed its result back to the caller when it
 * finishes. The first test checks the local user store and the Family/uid node after an add and
 * then an edit of the same user. The second checks the save-time validation toasts and the
 * three-address limit of the email list.
 */
package com.midarel.bp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.midarel.bp.AppTestBase;
import com.midarel.bp.R;
import com.midarel.bp.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** ProfileActivity adds and edits a user, with InputActivity, the pickers and the email list. */
public class ProfileTest extends AppTestBase {

    /**
     * The uid is set by signUpOwner, and the tests read Family/uid with it.
     */
    private String uid;

    /** An account as sign-up leaves it: the owner's Users node. */
    private void signUpOwner() {
        uid = signUp(newEmail(), "secret1");
        cloud("Users/" + uid + "/User_ID").setValue(uid + "_1");
        cloud("Users/" + uid + "/ContactNo").setValue("5550100");
        cloud("Users/" + uid + "/City").setValue("Springfield");
    }

    private ProfileActivity profile(boolean edit) {
        // The "edit" extra picks the mode; edit mode shows the user passed to
        // app.setCurrentEditUser beforehand.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("edit", edit);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** Runs the editor the caller started for a result: types, saves, returns the result. */
    private static <T extends Activity> T edit(Activity caller, Class<T> type, String text) {
        // This throws a NullPointerException if the caller started nothing for a result, so each
        // call must follow the click that opens an editor.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        T editor = Robolectric.buildActivity(type, started.intent).setup().get();
        type(editor, text);
        // The result is delivered only when the editor finished; rejected input leaves it open and
        // the caller unchanged, which the invalid-email check relies on.
        if (editor.isFinishing()) {
            shadowOf(caller).receiveResult(started.intent, shadowOf(editor).getResultCode(),
                    shadowOf(editor).getResultIntent());
        }
        return editor;
    }

    private static void type(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.editText_content)).setText(text);
        // Save is clicked after the text is set, and idle runs the work it posts, such as
        // finishing or showing a toast.
        editor.findViewById(R.id.tv_save).performClick();
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String value(DataSnapshot node, String key) {
        // String.valueOf turns a missing child's null value into the text "null", so a wrong key
        // fails as a readable mismatch.
        return String.valueOf(node.child(key).getValue());
    }

    private static int countChildren(DataSnapshot node) {
        int count = 0;
        // Children are only exposed as an Iterable, so they are counted by walking them.
        for (DataSnapshot ignored : node.getChildren()) {
            count++;
        }
        return count;
    }

    @Test
    public void addThenEditUserSavesLocallyAndInFamily() {
        signUpOwner();
        // after a delete the row count is behind the next index
        app.getUserManage().DeleteUser(addUser("Gone", 0));
        ProfileActivity add = profile(false);
        click(add, R.id.layout_name);
        edit(add, InputActivity.class, "Cid");
        click(add, R.id.layout_sex);
        // Going by the assertions below, sex index 0 gives Sex 0 and "Female" in the cloud.
        pick(0);
        click(add, R.id.layout_height);
        // Height index 70 yields 170 and weight index 62 yields 72, so the pickers start at 100
        // and 10.
        pick(70);
        click(add, R.id.layout_weight);
        pick(62);
        click(add, R.id.btn_save);

        assertTrue(add.isFinishing());
        UserInfo cid = app.getCurrentUser();
        assertEquals("Cid", cid.Name);
        assertEquals(0, cid.Sex);
        assertEquals(170, cid.Height);
        assertEquals(72, cid.Weight);
        DataSnapshot member = read("Family/" + uid).getChildren().iterator().next();
        assertEquals("Cid", value(member, "UserName"));
        assertEquals("Female", value(member, "Gender"));
        assertEquals("72", value(member, "Weight"));
        assertEquals("170", value(member, "Height"));
        // No birthday is picked, so the default the screen starts with is written.
        assertEquals("1950-01-01", value(member, "Birthday"));
        assertEquals(member.getRef().getKey(), value(member, "User_ID"));
        // Gone took index 1 and was deleted, so Cid gets 2, not the row count plus one.
        assertEquals(2, cid.Index);
        assertEquals("2", value(member, "Index"));
        assertTrue(value(member, "User_ID").endsWith("_2"));
        // City is copied from the owner's Users node written in signUpOwner.
        assertEquals("Springfield", value(member, "City"));

        app.setCurrentEditUser(cid);
        ProfileActivity change = profile(true);
        assertEquals("Cid", ((TextView) change.findViewById(R.id.tv_name)).getText().toString());
        click(change, R.id.layout_name);
        edit(change, InputActivity.class, "Dee");
        click(change, R.id.btn_save);

        assertTrue(change.isFinishing());
        // Gone was deleted, so the edited user is the only local row.
        assertEquals("Dee", app.getUserManage().query().get(0).Name);
        assertEquals("Dee", value(read("Family/" + uid + "/" + member.getRef().getKey()), "UserName"));
        // The edit rewrote the existing key instead of adding a second member.
        assertEquals(1, countChildren(read("Family/" + uid)));
    }

    @Test
    public void saveChecksAndEmailList() {
        signUpOwner();
        ProfileActivity add = profile(false);
        // The checks run in order, so each save reports only the first missing field: the name
        // first, then the weight once the name and sex are set.
        click(add, R.id.btn_save);
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        click(add, R.id.layout_name);
        edit(add, InputActivity.class, "Cid");
        click(add, R.id.layout_sex);
        pick(1);
        click(add, R.id.btn_save);
        assertEquals("Please choose the weight.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        click(add, R.id.layout_email);
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        // The email list returns through its back button and not a save, so it is built by hand
        // rather than through edit().
        EmailSetActivity emails = Robolectric.buildActivity(EmailSetActivity.class, started.intent).setup().get();
        click(emails, R.id.layout_add);
        // An address without an at sign is refused with a toast, and the editor stays open with no
        // result sent.
        InputEmailActivity bad = edit(emails, InputEmailActivity.class, "ann.bp.test");
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(bad.isFinishing());
        for (String address : new String[]{"a@bp.test", "b@bp.test", "c@bp.test"}) {
            click(emails, R.id.layout_add);
            edit(emails, InputEmailActivity.class, address);
        }
        // With three addresses stored, a fourth add shows the limit toast and starts no editor.
        click(emails, R.id.layout_add);
        assertEquals("You can add up to three emails.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(emails).getNextStartedActivityForResult());

        click(emails, R.id.img_back);
        // Back returns the list, and the profile shows its size as the email text.
        shadowOf(add).receiveResult(started.intent, shadowOf(emails).getResultCode(), shadowOf(emails).getResultIntent());
        assertEquals("3", ((TextView) add.findViewById(R.id.tv_email)).getText().toString());
    }
}
