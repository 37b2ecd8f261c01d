/*
 * Small user-level actions for screen tests. Each tap or row touch ends by idling the main looper,
 * so any dialog, fragment or activity start it posts is in place before the test looks. Dialogs
 * are found through their DialogFragment tag in the support fragment manager. ownHub starts the
 * own-profile screen, then lets the stub server answer what it requested.
 */
package com.tortedex.beqbe.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.StubServerRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What a user does on a screen under test: taps, list rows, dialogs, the own profile hub. */
final class UserActions {
    private UserActions() {
    }

    /** Taps a view and lets what it opens (dialogs, fragments) come up. */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the screen and returns the screen it starts, or null. */
    static Intent started(Activity activity, int id) {
        // tap() idles first, so an activity started from a posted task is already recorded when
        // the queue is read.
        tap(activity.findViewById(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A finger down and up on a row of a list. */
    static void tapRow(RecyclerView list, int position) {
        // getChildAt counts laid-out children, not adapter positions, so after a scroll position 0
        // is the first visible row. getX and getY include any translation, so the touch lands
        // where the row is drawn.
        View row = list.getChildAt(position);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog a screen shows under this fragment tag. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        // getDialog() is null until the fragment's dialog exists, so callers tap and idle first.
        // An unknown tag throws NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The dialog's positive button (OK, sign in, register). */
    static View ok(Dialog dialog) {
        // android.R.id.button1 is an AlertDialog's positive button, so this finds nothing in
        // dialogs built another way.
        return dialog.findViewById(android.R.id.button1);
    }

    /** The signed-in user's own profile hub, with the profile it asked the server for. */
    static ActivityController<ProfileActivityMain> ownHub(StubServerRule server) throws Exception {
        // IS_MINE marks the profile as the signed-in user's own. The controller is returned so
        // tests can drive the rest of the lifecycle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivityMain.class)
                .putExtra("com.tortedex.beqbe.IS_MINE", true);
        ActivityController<ProfileActivityMain> hub = Robolectric.buildActivity(ProfileActivityMain.class, intent).setup();
        server.runStartedServices();
        return hub;
    }
}
