package com.alsavik.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** What the tests do as a user does: store notes, wait, press dialog buttons, read toasts. */
final class Ui {

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a note through the app's own RecordDao and returns its id. */
    static int store(String title, String body, int colour, long time) {
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication()).open();
        int id = dao.insertRecord(title, body, 1, colour, "", time);
        dao.close();
        return id;
    }

    /** A column of a stored note, or null when the note is gone. */
    static String field(int id, String column) {
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication()).open();
        Cursor c = column.equals("data3") ? dao.getRecordBasic(id) : dao.getRecordFull(id);
        String value = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
        c.close();
        dao.close();
        return value;
    }

    /** The list state lives in static fields: a new screen starts from a clean one. */
    static void resetStatics() {
        MainActivity.searchQuery = "";
        MainActivity.searchText = "";
        MainActivity.notificationManager = null;
        MainActivity.initialLoad = true;
    }

    /** Presses a button of the dialog on screen and lets the app's delayed work run. */
    static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle(400);
    }

    /** Builds the list's context menu for a row, as a long press does, and picks an action. */
    static void contextAction(MainActivity activity, int position, int action) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ListView list = activity.findViewById(R.id.listView);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, position, 0));
        activity.onContextItemSelected(menu.findItem(action));
        idle(400);
    }

    /** The options menu that the window built for the action bar. */
    static Menu optionsMenu(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A double tap on a view, timed by the wall clock as the editor times it: a first tap that
     * starts a new window, then a second one 150 ms later. */
    static void doubleTap(View view) throws InterruptedException {
        for (long wait : new long[] { 600, 150 }) {
            Thread.sleep(wait);
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
    }

    /** What the renderer does to a view: lay it out if needed and draw it. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
