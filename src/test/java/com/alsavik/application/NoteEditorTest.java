/*
 * Exercises NoteActivity through its menu, dialogs and lifecycle, and reads saved notes back with
 * Ui.field. open stores the note id in currentNoteId, where 0 means a new note, builds the
 * activity and draws the LinedEditText, so AppConfig.lineCount and the checkbox column are set.
 * Pausing the controller is the step that writes the note, so each check on stored fields follows
 * a pause or a confirmed action.
 */
package com.alsavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    ActivityController<NoteActivity> controller;
    NoteActivity activity;
    LinedEditText text;

    /** Opens the editor as MainActivity does: the note's id in currentNoteId. */
    void open(int noteId, Intent intent) {
        Ui.prefs().edit().putInt("currentNoteId", noteId).commit();
        controller = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        activity = controller.get();
        text = activity.findViewById(R.id.noteText);
        // Idling first lets posted setup run; the draw then fills AppConfig.lineCount through
        // LinedEditText.onDraw.
        Ui.idle(100);
        Ui.draw(text);
    }

    TextView hint() {
        return activity.findViewById(R.id.noteHint);
    }

    @Test
    public void newNoteTakesItsTitleFromTheTextAndIsInsertedOnLeaving() {
        open(0, null);
        String typed = "buy milk, bread, butter, eggs, cheese, apples, pears and a big cake";
        text.setText(typed);
        // The title is the first 64 characters with the first letter upper-cased: this
        // 67-character text gives "Buy milk, ..." ending at "big c".
        assertEquals("B" + typed.substring(1, 64), activity.getTitle().toString());
        Ui.draw(text);

        controller.pause();
        int id = Ui.prefs().getInt("currentNoteId", 0);
        // Inserting the new note replaces the 0 in currentNoteId with the new record's id.
        assertTrue(id > 0);
        assertEquals(typed, Ui.field(id, "bt"));
        assertEquals("B" + typed.substring(1, 64), Ui.field(id, "ht"));
        // A note with no picked colour is saved with 8 in data2.
        assertEquals("8", Ui.field(id, "data2"));
        assertEquals(Ui.string(R.string.edSaved), Ui.toast());
    }

    @Test
    public void existingNoteOpensReadOnlyDoubleTapEditsAndBackSaves() throws Exception {
        int id = Ui.store("Plan", "plan the week", 3, 1000);
        open(id, null);
        assertEquals("Plan", activity.getTitle().toString());
        assertEquals("plan the week", text.getText().toString());
        assertEquals(-659221, ((ColorDrawable) text.getBackground()).getColor());
        // A stored note opens read-only, with no key listener until a double tap.
        assertNull(text.getKeyListener());

        Ui.doubleTap(text);
        assertNotNull(text.getKeyListener());
        assertEquals(Ui.string(R.string.edStarted), Ui.toast());

        text.setText("plan the month");
        // The first back press saves and leaves edit mode without closing the screen.
        activity.onBackPressed();
        assertEquals("plan the month", Ui.field(id, "bt"));
        assertNull(text.getKeyListener());
        assertEquals(Ui.string(R.string.edTap), hint().getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void colourPickerSetsTheThemeAndIsSavedInData2() {
        int id = Ui.store("Plan", "plan the week", 8, 1000);
        open(id, null);
        shadowOf(activity).clickMenuItem(R.id.colorPicker);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        assertEquals(9, grid.getAdapter().getCount());
        // Picking grid position 2 recolours the text background and the first menu icon, and
        // pausing then stores that position, 2, in data2.
        grid.performItemClick(null, 2, 0);

        assertEquals(-267285, ((ColorDrawable) text.getBackground()).getColor());
        BitmapDrawable icon = (BitmapDrawable) Ui.optionsMenu(activity).getItem(0).getIcon();
        assertEquals(-3407872, icon.getBitmap().getPixel(0, 0));
        controller.pause();
        assertEquals("2", Ui.field(id, "data2"));
    }

    @Test
    public void eachLineHasACheckboxWhoseStateIsSavedInData4() {
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication()).open();
        // data4 keeps one character per line box, with '1' for checked, so "010" checks only the
        // second box.
        int id = dao.insertRecord("List", "eggs\nflour\nsugar", 1, 0, "010", 1000L);
        dao.close();
        open(id, null);

        LinearLayout boxes = activity.findViewById(R.id.checkboxGroup);
        // The lines ruled to fill the view outnumber the three text lines, and there is one box
        // per ruled line.
        assertTrue(AppConfig.lineCount > text.getLineCount());
        assertEquals((int) AppConfig.lineCount, boxes.getChildCount());
        assertFalse(((CheckBox) boxes.findViewWithTag("cb0")).isChecked());
        assertTrue(((CheckBox) boxes.findViewWithTag("cb1")).isChecked());

        ((CheckBox) boxes.findViewWithTag("cb2")).setChecked(true);
        ((CheckBox) boxes.findViewWithTag("cb" + (AppConfig.lineCount - 1))).setChecked(true);
        controller.pause();
        assertTrue(Ui.field(id, "data4").startsWith("011"));
        assertTrue(Ui.field(id, "data4").endsWith("1"));
        // Saving writes one character per box, so the length equals lineCount and the last box's
        // mark lands at the end.
        assertEquals((int) AppConfig.lineCount, Ui.field(id, "data4").length());

        // back on screen: one set of boxes, as they were left
        controller.resume();
        Ui.draw(text);
        assertEquals((int) AppConfig.lineCount, boxes.getChildCount());
        assertTrue(((CheckBox) boxes.getChildAt(2)).isChecked());
    }

    @Test
    public void renameAndRevertAfterConfirm() {
        int id = Ui.store("Plan", "plan the week", 8, 1000);
        open(id, null);
        shadowOf(activity).clickMenuItem(R.id.revertNote);
        // Revert with no edits only toasts; after an edit it asks first, and confirming restores
        // the stored text.
        assertEquals(Ui.string(R.string.edNothRevertMsg), Ui.toast());

        text.setText("scribbled over");
        shadowOf(activity).clickMenuItem(R.id.revertNote);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("plan the week", text.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.renameNote);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Week plan");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Week plan", activity.getTitle().toString());
        controller.pause();
        assertEquals("Week plan", Ui.field(id, "ht"));
    }

    @Test
    public void shareCopyHelpAndDeleteAfterConfirm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int id = Ui.store("Plan", "plan the week", 8, 1000);
        open(id, null);

        shadowOf(activity).clickMenuItem(R.id.shareNote);
        // Sharing writes the body to a file on external storage, which is why storage is marked
        // mounted first, and starts a chooser around ACTION_SEND.
        File shared = new File(Environment.getExternalStorageDirectory(), "SimpleNotes/note.txt");
        assertEquals("plan the week", new String(Files.readAllBytes(shared.toPath())));
        Intent send = Ui.started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        Thread.sleep(600);
        shadowOf(activity).clickMenuItem(R.id.copyNote);
        assertEquals(Ui.string(R.string.edCopyMode), hint().getText().toString());

        shadowOf(activity).clickMenuItem(R.id.help);
        assertEquals("http://notes.example/apps/en/help_call_recorder", Ui.started(activity).getDataString());

        shadowOf(activity).clickMenuItem(R.id.deleteNote);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertNull(Ui.field(id, "ht"));
        // Deleting resets currentNoteId to 0 and closes the editor.
        assertEquals(0, Ui.prefs().getInt("currentNoteId", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewIntentImportsATextFileAsANewNote() throws Exception {
        File file = File.createTempFile("import", ".txt");
        Files.write(file.toPath(), "line one\nline two".getBytes());
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication()).open();
        // A stored note with its first box checked is opened first, to show that its box state
        // does not carry into the imported note.
        open(dao.insertRecord("List", "eggs", 1, 0, "1", 1000L), null);
        dao.close();
        open(0, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxGroup).findViewWithTag("cb0")).isChecked());
        assertEquals(Ui.string(R.string.edImported), activity.getTitle().toString());
        // The imported text gains a trailing newline.
        assertEquals("line one\nline two\n", text.getText().toString());
        controller.pause();
        int id = Ui.prefs().getInt("currentNoteId", 0);
        assertEquals("line one\nline two\n", Ui.field(id, "bt"));
        assertEquals(Ui.string(R.string.edImported), Ui.field(id, "ht"));
        // turning the screen reopens the imported note, it does not import the file again
        controller.resume().recreate();
        Ui.draw(controller.get().findViewById(R.id.noteText));
        controller.pause();
        assertNull(Ui.field(id + 1, "bt"));

        open(0, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file.getParent(), "missing.txt"))));
        // A file that cannot be read only produces the failure toast.
        assertEquals(Ui.string(R.string.edImportFail), Ui.toast());
    }

    @Test
    public void rateAlertOnThe101stOpening() {
        Ui.prefs().edit().putInt("rateCounter", 100).commit();
        open(0, null);
        // Each opening raises rateCounter, and the dialog shown at 101 sends its positive button
        // to a market details address.
        assertEquals(101, Ui.prefs().getInt("rateCounter", 0));
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.checklist", Ui.started(activity).getDataString());
    }
}
