/*
 * Helpers the screen tests call to act as a user would: sign in or register through
 * MyIntentService, start a screen, clear singletons, and read or tap a screen's list, cube menu
 * and share sheet. Every step that makes the app start a service ends with
 * server.runStartedServices(), so its effect is in place before the caller checks anything. Every
 * click that posts work ends with idling the main looper. Sign-in leaves its token in the
 * "MyApp_Settings" preferences, where signInAsAna reads it back.
 */
package com.tortedex.beqbe.views;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.StubServerRule;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.services.MyIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What the screen tests do as a user would, against the stand-in server. */
final class ScreenSteps {
    private ScreenSteps() {
    }

    /**
     * All helpers share this one Robolectric application, so the preferences and started intents
     * they read are the ones the screens wrote.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as Ana (user 102, profile 103), who follows the team (user 100) and made cube 201. */
    static String signInAsAna(StubServerRule server) throws Exception {
        // The login takes effect only in runStartedServices. The token is read only after that
        // call, and it is null when the sign-in stored none.
        MyIntentService.startLogin(app(), "ana@beqbe.example", "ana-secret");
        server.runStartedServices();
        return app().getSharedPreferences("MyApp_Settings", 0).getString("auth_token", null);
    }

    /** Registers Bea, a new user without picture, and signs in as her. */
    static void signInAsNewBea(StubServerRule server) throws Exception {
        // replace binds to the second literal only, so the first half still reaches Gson with
        // single quotes, which Gson's fromJson accepts because it reads leniently. execute() runs
        // the call at once and its response is dropped, so a failed registration shows up only
        // when the login below fails.
        api().registerUser(new Gson().fromJson("{'name':'Bea','user':{'email':'bea@beqbe.example','password':'bea-secret',"
                + "'password_confirmation':'bea-secret','terms_of_use':true}}".replace('\'', '"'), JsonObject.class)).execute();
        MyIntentService.startLogin(app(), "bea@beqbe.example", "bea-secret");
        server.runStartedServices();
    }

    /** Starts a screen as the intent says and lets it talk to the server. */
    static <T extends Activity> T start(StubServerRule server, Class<T> screen, Intent intent) throws Exception {
        // new Intent(intent) copies the caller's intent, so setClass leaves the original
        // untouched. setup() brings the screen up to resumed, and the server run then answers
        // whatever the screen started while coming up.
        T activity = Robolectric.buildActivity(screen, new Intent(intent).setClass(app(), screen)).setup().get();
        server.runStartedServices();
        return activity;
    }

    /** Each store is a singleton that Robolectric keeps between tests: the next use starts afresh. */
    static void forget(Class<?>... stores) throws Exception {
        // Each class must declare a static field named exactly instance, or getDeclaredField
        // throws NoSuchFieldException. setAccessible lets a private field be written. set(null,
        // null) works only because the field is static.
        for (Class<?> store : stores) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void idle() {
        // Runs every task already posted to the main looper, such as a dialog a click opens or an
        // adapter update, before the test reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Removes and returns the next activity intent any screen started, or null when none is
        // left, so each call consumes one.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Clicks a button of the screen's open cube menu. */
    static void menu(Activity screen, int button) {
        ((CubeMenuHost) screen).getMenuController().setOpen(true);
        // setOpen(true) on the line above forces the menu open, whatever state the screen left it
        // in. The cast requires the screen to implement CubeMenuHost.
        screen.findViewById(button).performClick();
        idle();
    }

    /** Opens the share sheet from the menu, clicks one of its buttons, returns what that starts. */
    static Intent share(FragmentActivity screen, int button) {
        // The share sheet is reached through the menu's R.id.btn_top button and found by the
        // fragment tag "share" after menu() has idled. If no sheet was opened, the next lines
        // throw NullPointerException.
        menu(screen, R.id.btn_top);
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("share");
        sheet.getDialog().findViewById(button).performClick();
        idle();
        return nextStarted();
    }

    /** The titles the screen's list shows, row by row. */
    static List<String> titles(Activity screen) {
        // Each row is bound into a fresh holder of view type 0 instead of being read from laid-out
        // children, so rows off screen are read too. For example, 30 items give 30 titles even if
        // only 8 are shown. This only holds while every row can use view type 0 and has an
        // R.id.qube_title TextView.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            titles.add(((TextView) row.itemView.findViewById(R.id.qube_title)).getText().toString());
        }
        return titles;
    }

    /** A tap on a shown row of the screen's list. */
    static void tapRow(Activity screen, int position) {
        // Idles first so pending adapter changes are laid out. findViewHolderForAdapterPosition
        // gives null for a row that is not laid out, and the click then throws
        // NullPointerException.
        idle();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A finger's tap (down, then up) on the middle of a shown row of the list. */
    static void touchRow(RecyclerView list, int position) {
        // getLeft and getTop are relative to the list, so x and y are the row's centre in the
        // list's coordinates: a row at top 200 with height 100 is touched at y 250. Down and up
        // are 50 ms apart, shorter than a long press, so the list sees a tap. Unlike tapRow,
        // nothing is idled before or after.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Used by signInAsNewBea to register directly, not through the app's screens.
     */
    static BeqbeClient api() {
        return ApiFactory.create(BeqbeClient.class, null);
    }
}
