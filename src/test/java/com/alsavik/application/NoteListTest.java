/*
 * Checks MainActivity's note list over three notes stored in a known order, reading the shown
 * order from MainActivity.recordIds. Sorting, search, the new-note and row actions, the row
 * context actions and help are each driven through the UI, with idling after each step that
 * reloads the list.
 */
package com.alsavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

    int milk, call, plan;
    MainActivity activity;

    @Before
    public void storeNotes() {
        Ui.resetStatics();
        milk = Ui.store("Milk", "buy milk", 5, 1000);
        call = Ui.store("Call", "call mum", 2, 3000);
        // Stored as Milk, Call, Plan, with third arguments 5, 2, 7 and fourth arguments 1000,
        // 3000, 2000, so each sorting gives a different order.
        plan = Ui.store("Plan", "plan the week", 7, 2000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle(400);
    }

    @Test
    public void listShowsNewestFirstAndSortingReordersIt() {
        // Sorting 0 lists the last stored note first: Plan, Call, Milk.
        assertEquals(Arrays.asList(plan, call, milk), MainActivity.recordIds);
        assertEquals(3, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

        activity.getActionBar().setSelectedNavigationItem(1);
        Ui.idle(400);
        assertEquals(1, Ui.prefs().getInt("sorting", 0));
        // Sorting 1 orders by the third stored value, high first, so 7, 5, 2 gives Plan, Milk,
        // Call; the choice is kept in the sorting preference.
        assertEquals(Arrays.asList(plan, milk, call), MainActivity.recordIds);

        activity.getActionBar().setSelectedNavigationItem(3);
        Ui.idle(400);
        // Sorting 3 orders by the fourth value, high first: 3000, 2000, 1000.
        assertEquals(Arrays.asList(call, plan, milk), MainActivity.recordIds);
    }

    @Test
    public void searchFiltersByTitleOrBodyAndCollapseShowsAll() {
        Menu menu = Ui.optionsMenu(activity);
        MenuItem search = menu.findItem(R.id.search);
        search.expandActionView();
        // An expanded search hides the second menu item until the search collapses.
        assertTrue(!menu.getItem(1).isVisible());

        ((SearchView) search.getActionView()).setQuery("mum", false);
        Ui.idle(400);
        // "mum" appears only in Call's body and "pla" in Plan's title and body, so search matches
        // either field.
        assertEquals(Arrays.asList(call), MainActivity.recordIds);
        ((SearchView) search.getActionView()).setQuery("pla", false);
        Ui.idle(400);
        assertEquals(Arrays.asList(plan), MainActivity.recordIds);

        search.collapseActionView();
        Ui.idle(400);
        assertEquals(3, MainActivity.recordIds.size());
        assertTrue(menu.getItem(1).isVisible());
    }

    @Test
    public void newNoteAndRowClickOpenTheEditor() {
        // currentNoteId is set to a real id first, to show that the new-note item resets it to 0.
        Ui.prefs().edit().putInt("currentNoteId", plan).commit();
        shadowOf(activity).clickMenuItem(R.id.newnote);
        assertEquals(NoteActivity.class.getName(), Ui.started(activity).getComponent().getClassName());
        assertEquals(0, Ui.prefs().getInt("currentNoteId", -1));

        ListView list = activity.findViewById(R.id.listView);
        // Row 1 is Call in the default order, and its id is left in currentNoteId for the editor.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(NoteActivity.class.getName(), Ui.started(activity).getComponent().getClassName());
        assertEquals(call, Ui.prefs().getInt("currentNoteId", 0));
    }

    @Test
    public void moveToTopMakesTheNoteNewestAndAsksUnderAnotherSorting() {
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication()).open();
        dao.setNotifyTime(milk, 2000000000L);
        dao.close();
        // Action 2 on row 2, Milk, moves it to the top: it is stored again under a new id, the old
        // id has no record, and the notify time in data3 carries over.
        Ui.contextAction(activity, 2, 2);
        assertEquals("Milk", MainActivity.titles.get(MainActivity.recordIds.get(0)));
        assertNull(Ui.field(milk, "ht"));
        assertEquals("2000000000", Ui.field(MainActivity.recordIds.get(0), "data3"));

        activity.getActionBar().setSelectedNavigationItem(3);
        Ui.idle(400);
        int last = MainActivity.recordIds.size() - 1;
        String oldest = MainActivity.titles.get(MainActivity.recordIds.get(last));
        Ui.contextAction(activity, last, 2);
        // Under another sorting the move asks first; confirming switches sorting back to 0 in the
        // preference and the action bar, with the moved note first.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, Ui.prefs().getInt("sorting", -1));
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals(oldest, MainActivity.titles.get(MainActivity.recordIds.get(0)));
    }

    @Test
    public void shareWritesTheBodyAndDeleteRemovesTheNoteAfterConfirm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Ui.contextAction(activity, 1, 3);
        File shared = new File(Environment.getExternalStorageDirectory(), "RalocoNotes/note.txt");
        // Action 3 writes the note body to a file on external storage and passes that file through
        // a chooser as the EXTRA_STREAM of ACTION_SEND.
        assertEquals("call mum", new String(Files.readAllBytes(shared.toPath())));
        Intent chooser = Ui.started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shared.getAbsolutePath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        Ui.contextAction(activity, 1, 4);
        // Action 4 deletes after confirmation, leaving Plan and Milk.
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(Ui.field(call, "ht"));
        assertEquals(Arrays.asList(plan, milk), MainActivity.recordIds);
    }

    @Test
    public void helpOpensTheHelpAddress() {
        shadowOf(activity).clickMenuItem(R.id.help);
        Intent help = Ui.started(activity);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://developer.example/project/color-notes/", help.getDataString());
    }
}
