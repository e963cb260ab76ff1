package com.midarel.bp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.midarel.bp.model.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

/**
 * What the app's job tests share: a clean cloud (the Firebase stand-ins live for the whole run),
 * a signed-in account, the main looper, and reads of the database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static int accounts;

    protected AppContext app;

    @Before
    public void cleanCloud() {
        app = AppContext.getInstance();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseRemoteConfig.setServerValues(Collections.<String, String>emptyMap());
        // no store page can be reached here: the version check goes to a closed local port
        System.setProperty("bp.store.url", "http://127.0.0.1:9/");
    }

    /** An address no earlier test used: accounts stay in the auth stand-in. */
    protected static String newEmail() {
        return "user" + (++accounts) + "@bp.test";
    }

    /** Creates and signs in a new account; returns its uid. */
    protected static String signUp(String email, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static DatabaseReference cloud(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The database stand-in's snapshot at a path, as the app would read it. */
    protected static DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        cloud(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    /** A local user as the profile screens store one. */
    protected UserInfo addUser(String name, int selected) {
        UserInfo user = new UserInfo();
        user.Name = name;
        user.Selected = selected;
        user.Weight = 60;
        app.getUserManage().AddUser(user);
        return app.getUserManage().query().get(0);
    }

    /** Turns the wheels of the open picker dialog to these positions, in order, and confirms. */
    protected static void pick(int... wheelValues) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup wheels = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < wheelValues.length; i++) {
            ((NumberPicker) wheels.getChildAt(i)).setValue(wheelValues[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
