/*
 * Drives UserManageActivity over two local users with records. The header shows the current user's
 * name, record count and latest time. Tapping a row makes that user current. Swiping a row left
 * opens its SlidingMenu, whose delete asks for confirmation before removing the user and its
 * records. The add and edit-current buttons start ProfileActivity with the "edit" extra false or
 * true. The helpers read the screen field, so it must be built before they are called.
 */
package com.midarel.bp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.midarel.bp.AppTestBase;
import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.utils.DateUtil;
import com.midarel.bp.view.SlidingMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** UserManageActivity switches, deletes, adds and edits users. */
public class UsersTest extends AppTestBase {

    /**
     * This is set inside the test; text and row read from it.
     */
    private UserManageActivity screen;

    private void addRecord(UserInfo user, String time) {
        RecordInfo record = new RecordInfo();
        // Only the time and Sys are set, and the time text goes through DateUtil.dateToStamp.
        record.DateTime = DateUtil.dateToStamp(time);
        record.Sys = 120;
        app.getRecordManage().AddRecord(user.Index, record);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The list row showing a user's name. */
    private View row(String name) {
        // Only rows the RecyclerView has laid out are searched, so the row must be on screen; if
        // none matches, the AssertionError names the missing user.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void swipeLeft(View view) {
        // A synthetic left swipe at mid-height goes from x 400 to 0 in 20 ms steps: down, two
        // moves, up, then idle runs any posted settling.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 0, y, 0));
        idle();
    }

    @Test
    public void switchDeleteAddAndEditUsers() {
        UserInfo ann = addUser("Ann", 1);
        addRecord(ann, "2026-01-02 08:30:00");
        addRecord(ann, "2026-01-05 19:45:00");
        UserInfo bob = addUser("Bob", 0);
        addRecord(bob, "2026-01-03 07:00:00");
        screen = Robolectric.buildActivity(UserManageActivity.class).setup().get();
        idle();

        assertEquals("Ann", text(R.id.tv_current_user_name));
        // The header shows Ann's two records and the later of the two times without seconds.
        assertEquals("2", text(R.id.tv_measured_count));
        assertEquals("2026-01-05 19:45", text(R.id.tv_measured_last_time));

        // Tapping a row's content makes that user current, and the header switches to Bob with one
        // record.
        row("Bob").findViewById(R.id.layout_content).performClick();
        idle();
        assertEquals("Bob", app.getCurrentUser().Name);
        assertEquals("Bob", text(R.id.tv_current_user_name));
        assertEquals("1", text(R.id.tv_measured_count));

        // cancel keeps the user and closes its row, confirm deletes it with its records
        SlidingMenu menu = (SlidingMenu) row("Ann");
        // The row's root view is the SlidingMenu itself, so the cast holds.
        swipeLeft(menu);
        assertTrue(menu.isOpen());
        menu.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(menu.isOpen());
        // Cancel deleted nothing, so both users remain.
        assertEquals(2, app.getUserManage().query().size());
        menu.findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, app.getUserManage().query().size());
        // Ann's records are removed with her.
        assertEquals(0, app.getRecordManage().query(ann.Index, -1).size());
        // Bob remains in the store, but the list is empty: it holds only users other than the
        // current one, as Ann's row did while Bob was current.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        screen.findViewById(R.id.layout_add).performClick();
        Intent add = nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), add.getComponent().getClassName());
        // Add starts the profile without the edit flag, and edit-current starts it with the flag
        // and the current user as the edit user.
        assertFalse(add.getBooleanExtra("edit", false));
        screen.findViewById(R.id.tvEditCurrent).performClick();
        Intent edit = nextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals("Bob", app.getCurrentEditUser().Name);
    }
}
