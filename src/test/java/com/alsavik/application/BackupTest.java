/*
 * Drives MainActivity's backup and restore dialogs and compares files in BackupManager.backupDir
 * with the bytes of the live database. Each test starts with one stored note, an empty backup
 * folder and mounted storage. The restore menu item opens a choice: its positive button leads to
 * naming a backup, its negative button to the restore picker. Saving in NoteActivity is also
 * followed, to check the automatic backups.
 */
package com.alsavik.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The live database is where a device keeps it, <data directory>/data/com.example_app2/databases
 * (ANDROID_DATA is set for the tests): that folder leads to this test's own data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    MainActivity activity;
    File live;

    @Before
    public void deviceLayout() throws Exception {
        // MainActivity keeps its note data in static fields that outlive a test, which is why this
        // runs before each activity is built.
        Ui.resetStatics();
        File link = new File(Environment.getDataDirectory(), "data/com.example_app2");
        link.getParentFile().mkdirs();
        // A link left by an earlier test would make createSymbolicLink throw
        // FileAlreadyExistsException, and the mkdirs above gives the link a parent folder.
        Files.deleteIfExists(link.toPath());
        Files.createSymbolicLink(link.toPath(), RuntimeEnvironment.getApplication().getDataDir().toPath());
        live = new File(link, "databases/NOTESARCHIVE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BackupManager.backupDir.mkdirs();
        // Leftover backups would upset the file counts and the empty-picker toast below.
        for (File f : BackupManager.backupDir.listFiles()) f.delete();
        // The note is stored before the activity starts, so it is the only note listed and the
        // content any backup must hold.
        Ui.store("Old", "old note", 8, 1000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle(400);
    }

    void backup(String name) {
        shadowOf(activity).clickMenuItem(R.id.restore);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) picker.findViewById(R.id.backup_name)).setText(name);
        picker.findViewById(R.id.backup_set).performClick();
    }

    /** Opens the restore picker and returns it, with the names it shows. */
    AlertDialog restorePicker() {
        shadowOf(activity).clickMenuItem(R.id.restore);
        Ui.press(DialogInterface.BUTTON_NEGATIVE);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backupCopiesTheLiveDatabaseUnderItsName() throws Exception {
        // Slash and colon in the typed name become underscores and ".db" is appended, so
        // "my/notes:1" is saved as my_notes_1.db.
        backup("my/notes:1");
        File saved = new File(BackupManager.backupDir, "my_notes_1.db");
        assertArrayEquals(Files.readAllBytes(live.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(Ui.string(R.string.backupSaved), Ui.toast());

        // An empty name is refused with a toast and writes no file, so the folder still holds one
        // backup.
        backup("");
        assertEquals(Ui.string(R.string.backupNo), Ui.toast());
        assertEquals(1, BackupManager.backupDir.list().length);

        // With storage removed, the positive choice stops at a toast before any name dialog opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(activity).clickMenuItem(R.id.restore);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Ui.string(R.string.sdNo), Ui.toast());
    }

    @Test
    public void restoreReplacesTheLiveDatabaseAfterConfirm() throws Exception {
        restorePicker();
        assertEquals(Ui.string(R.string.restoreNo), Ui.toast());

        backup("1700000000");
        // This note is added after the backup, so it must vanish once the backup replaces the live
        // database.
        Ui.store("New", "new note", 8, 2000);
        AlertDialog picker = restorePicker();
        NumberPicker names = picker.findViewById(R.id.restore_picker);
        // The digit-only backup name is shown in the picker in a form that contains the year
        // string checked here.
        assertTrue(names.getDisplayedValues()[0].contains("2023"));
        picker.findViewById(R.id.restore_set).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Ui.string(R.string.restoreSuc), Ui.toast());
        assertEquals(Arrays.asList("Old"), Arrays.asList(MainActivity.titles.valueAt(0)));
        assertEquals(1, MainActivity.recordIds.size());
    }

    @Test
    public void restorePickerTrashDeletesTheBackupAfterConfirm() {
        backup("weekly");
        restorePicker().findViewById(R.id.restore_trash).performClick();
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(BackupManager.backupDir, "weekly.db").exists());
        assertEquals(Ui.string(R.string.restoreRemoved), Ui.toast());
    }

    void save(String text) {
        // An id of 0 opens the editor on a new note, and pausing it is what saves the note and
        // leads to the automatic backup.
        Ui.prefs().edit().putInt("currentNoteId", 0).commit();
        ActivityController<NoteActivity> editor = Robolectric.buildActivity(NoteActivity.class).setup();
        ((EditText) editor.get().findViewById(R.id.noteText)).setText(text);
        Ui.draw(editor.get().findViewById(R.id.noteText));
        editor.pause();
    }

    @Test
    public void savingANoteBacksUpOncePer20HoursAndDropsOldTimestampedBackups() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // 31 days is 2,678,400 seconds and 29 days is 2,505,600 seconds; only the older name falls
        // outside what the first save keeps.
        File old = new File(BackupManager.backupDir, (now - 31 * 86400) + ".db");
        File recent = new File(BackupManager.backupDir, (now - 29 * 86400) + ".db");
        old.createNewFile();
        recent.createNewFile();

        save("first");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        long last = Ui.prefs().getLong("lastBackup", 0);
        assertTrue(last >= now);
        File auto = new File(BackupManager.backupDir, last + ".db");
        assertArrayEquals(Files.readAllBytes(live.toPath()), Files.readAllBytes(auto.toPath()));

        // Deleting the automatic file leaves recent as the only backup, so a second save within 20
        // hours must write nothing new.
        auto.delete();
        save("second");
        assertEquals(Arrays.asList(recent.getName()), Arrays.asList(BackupManager.backupDir.list()));
    }
}
