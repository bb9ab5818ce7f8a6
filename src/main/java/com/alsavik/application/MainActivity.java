/*
 * Shows the main list of note records and handles every action started from it: sort choice, live
 * search, per-row context actions, reminder setting, backup and restore, and the hand-over to the
 * note editor. onCreate writes first-start defaults, builds the sort navigation, looks up the list
 * and calls setupList, which fills the static id list and per-id maps from RecordDao and installs
 * the adapter and listeners. Later changes reload through reloadRecords(true) and then
 * adapter.notifyDataSetChanged(), often posted with a short delay. Each database access opens
 * RecordDao before the query and closes it afterwards. onResume starts NotesService when it is not
 * running and opens a note when a notification brought the user back.
 */
package com.alsavik.application;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MainActivity extends Activity implements ActionBar.OnNavigationListener, RecordAdapter.OnRowClickListener {

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; onResume uses it for the delayed search reset.
     */
    Handler handler                                          = new Handler();

    /**
     * Set to this in onCreate; used for preferences and locale-aware date formats, so none of
     * those calls may run before onCreate.
     */
    Context                                                 context;

    ListView                                                listView;

    TextView                                                bottomText;

    RecordDao                                               recordDao;

    /**
     * Holds the backup-or-restore choice dialog from the options menu, so showBackupDialog and
     * showRestoreDialog can dismiss it before opening their own picker.
     */
    AlertDialog                                             alertDialog                     = null;

    /**
     * Built once in setupList over the same recordIds list object, so in-place changes to that
     * list appear after notifyDataSetChanged without creating a new adapter.
     */
    RecordAdapter                                           adapter;

    /**
     * When this is non-null, onResume treats the resume as coming from a notification: it cancels
     * all notifications and resets the field to null, so the note opens only once.
     */
    public static NotificationManager                       notificationManager;

    /**
     * Record ids in query order; list positions and context-menu group ids index into this list,
     * while the maps below are keyed by the id itself.
     */
    public static ArrayList<Integer>                              recordIds                        = new ArrayList<Integer>();

    /**
     * Per-id title text from column "ht"; cleared and refilled whenever the whole list reloads.
     */
    public static SparseArray<String>                       titles                           = new SparseArray<String>();

    /**
     * Per-id body text from column "bt"; only reloadRecords fills it, setupList does not.
     */
    public static SparseArray<String>                       bodies                           = new SparseArray<String>();

    /**
     * Per-id label built from the record's "time" column as the medium date, two spaces, then the
     * time.
     */
    public static SparseArray<String>                       dateLabels                       = new SparseArray<String>();

    /**
     * Per-id reminder time in seconds from column "data3"; 0 means no reminder, which is what the
     * past-time and trash actions store.
     */
    public static SparseArray<Integer>                      reminders                        = new SparseArray<Integer>();

    public static SparseArray<Integer>                      colors                           = new SparseArray<Integer>();

    /**
     * Passed with searchText to searchRecords; the query listener sets both to the same text and
     * collapsing the search resets both to empty.
     */
    public static String                                    searchQuery                      = "";

    public static String                                    searchText                       = "";

    public static boolean                                   pendingRefresh                   = false;

    /**
     * Set to true by the scroll listener and by the delayed task at the end of setupList.
     */
    public static boolean                                   scrolled                         = false;

    /**
     * True until the first posted scroll restore or the 300 ms task in setupList runs; while it
     * stays true, search text changes trigger no reload.
     */
    public static boolean                                   initialLoad                      = true;

    /**
     * True when the last row is visible, computed in onScroll; search changes set it to false.
     */
    public static boolean                                   atBottom                         = true;

    /**
     * While true, reloadRecords skips its own scroll restore so the caller's delayed
     * setSelectionFromTop(0, 0) is the only scroll; each caller resets it inside that delayed
     * task.
     */
    public static boolean                                   restoringPosition                = false;

    public static boolean                                   ready                            = true;

    /**
     * Id of the last row read; a non-forced reloadRecords asks searchRecords only for rows after
     * it, and search changes reset it to 0.
     */
    public static Integer                                         lastId                           = 0;

    public static Integer                                         pendingCount                     = 0;

    /**
     * Parsed from the "fontsize" preference string in onCreate and again in onResume when settings
     * changed.
     */
    public static Integer                                         fontSize                         = 0;

    /**
     * First visible row index from the scroll listener; search changes and collapse reset it to 0.
     */
    private static Integer                                        scrollIndex                      = 0;

    /**
     * List position taken from the context menu item, kept so a confirmation dialog callback that
     * runs later can still use it.
     */
    private static Integer                                        selectedPosition                 = 0;

    /**
     * Copied from the "pref5" preference at start and after a settings change.
     */
    public static String                                    pref5                            = "";

    public static Integer                                         lastNoteId                       = 0;                                 // id of last note

    /**
     * Static and null until onCreateOptionsMenu builds it on API 14 or newer; onResume checks for
     * null before asking whether it is shown.
     */
    private static SearchView                               searchView                       = null;

    /**
     * Walks the tree depth-first and returns every file whose name ends in ".db", in the order
     * listFiles returns them; nested folders are searched too.
     */
    private List<File> collectDbFiles(File dir) {

        List<File> files = new ArrayList<File>();

        for (File f : dir.listFiles())
            if (f.isDirectory() == true) {
                files.addAll(collectDbFiles(f));
            } else if (f.getName().endsWith(".db")) {
                files.add(f);
            }

        return files;
    }

    /**
     * Called by RecordAdapter through the OnRowClickListener set in setupList; it receives a
     * record id, not a list position, and opens the reminder dialog for it.
     */
    @Override
    public void onRowClick(Integer recordId) {

        showNotifyDialog(recordId);

        AppConfig.log("ROW:" + recordId);
    }

    /**
     * With force, clears the id list and all maps and reads every matching row from id 0; without
     * force, it appends only rows after lastId. After the loop it keeps the visible position
     * shifted by the number of rows the adapter gained. Callers must still call
     * adapter.notifyDataSetChanged() afterwards.
     */
    private void reloadRecords(Boolean force) {

        int position = 0;

        boolean refresh = false;

        if (force) {
            recordIds.clear();
            titles.clear();
            bodies.clear();
            colors.clear();
            reminders.clear();
            dateLabels.clear();
        }

        // Read after the optional clear, so on a forced reload this is the count of the emptied
        // list.
        int prevSize = adapter.getCount();

        Integer lastKey = 0;

        recordDao.open();

        Cursor returnCursor = null;

        if (force) {
            returnCursor = recordDao.searchRecords(0, searchQuery, searchText);
        } else {
            returnCursor = recordDao.searchRecords(lastId, searchQuery, searchText);
        }

        int top = 0;

        // Position and top are sampled on every row, but only the values from the last pass are
        // used below.
        while (returnCursor.moveToNext()) {

            Integer id = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("_id"));

            String title = returnCursor.getString(returnCursor.getColumnIndexOrThrow("ht"));

            String body = returnCursor.getString(returnCursor.getColumnIndexOrThrow("bt"));

            Integer color = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("data2"));

            Integer reminderTime = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("data3"));

            recordIds.add(id);

            titles.put(id, title);

            bodies.put(id, body);

            reminders.put(id, reminderTime);

            colors.put(id, color);

            // Times are stored in seconds and converted to milliseconds for Date; for example, 123
            // seconds becomes 123000 ms.
            Long timeMillis = Long.valueOf(returnCursor.getInt(returnCursor.getColumnIndexOrThrow("time")));

            timeMillis = timeMillis * 1000;

            Date date = new Date(timeMillis);

            // Both formats follow the device locale and its 12- or 24-hour setting, so labels
            // change with the system settings.
            DateFormat shortdate = android.text.format.DateFormat.getTimeFormat(context);

            DateFormat dateformat = android.text.format.DateFormat.getMediumDateFormat(context);

            dateLabels.put(id, dateformat.format(date) + "  " + shortdate.format(date));

            refresh = true;

            // After the loop this holds the id of the last row returned, which becomes the start
            // point for the next non-forced reload.
            lastId = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("_id"));

            position = listView.getFirstVisiblePosition();

            View v = listView.getChildAt(0);

            // Pixel offset of the first visible child, so the restore keeps a partly scrolled row
            // in the same place; 0 when the list has no children.
            top = (v == null) ? 0 : v.getTop();

        }

        returnCursor.close();

        // Only runs when at least one row was read; an empty result leaves the scroll position
        // untouched.
        if (refresh) {

            // Shifts the first visible row by the rows gained; for example, position 5 with 10
            // rows before and 13 after gives 8.
            final int lastPos = position + (adapter.getCount() - prevSize);

            final int offset = top;

            if (!restoringPosition) {

                // Posted so the selection applies after the list lays out the new data; an
                // IllegalStateException from that call is ignored and initialLoad then stays
                // unchanged.
                listView.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            listView.setSelectionFromTop(lastPos, offset);

                            initialLoad = false;

                        } catch (IllegalStateException e) {

                        }

                    }
                });
            }
        }

        recordDao.close();

    }

    @SuppressLint("InflateParams")
    private void confirmRestoreTrash(final String backupPath) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.edAction)
                .setMessage(R.string.restoreContTrash).setIcon(R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppConfig.log("RESTORING TRASH");

                File file = new File(backupPath);

                boolean deleted = file.delete();

                if (deleted) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreRemoved), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing

            }
        }).show();
    }

    @SuppressLint("InflateParams")
    private void confirmRestore(final String backupPath) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.edAction)
                .setMessage(R.string.restoreCont).setIcon(R.drawable.ic_dialog_alert);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppConfig.log("RESTORING");

                boolean success = BackupManager.restoreBackup(backupPath);

                if (success) {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreSuc), Toast.LENGTH_SHORT).show();

                    reloadRecords(true);

                    adapter.notifyDataSetChanged();

                } else {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreNoSuc), Toast.LENGTH_SHORT).show();

                }

            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing

            }
        }).show();
    }

    /**
     * Does the first full load from id 0 and then creates the adapter and listeners, so listView
     * must be assigned before this runs, as onCreate does. Unlike reloadRecords it does not fill
     * bodies.
     */
    private void setupList() {

        recordDao.open();

        Cursor returnCursor;

        returnCursor = recordDao.searchRecords(0, searchQuery, searchText);

        recordIds.clear();
        titles.clear();
        bodies.clear();
        colors.clear();
        reminders.clear();
        dateLabels.clear();

        Integer i = 0;

        Integer id, reminderTime, color;

        String title;

        while (returnCursor.moveToNext()) {

            id = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("_id"));

            title = returnCursor.getString(returnCursor.getColumnIndexOrThrow("ht"));

            color = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("data2"));

            reminderTime = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("data3"));

            recordIds.add(id);

            titles.put(id, title);
            reminders.put(id, reminderTime);
            colors.put(id, color);

            Long timeMillis = Long.valueOf(returnCursor.getInt(returnCursor.getColumnIndexOrThrow("time")));

            timeMillis = timeMillis * 1000;

            Date date = new Date(timeMillis);

            DateFormat shortdate = android.text.format.DateFormat.getTimeFormat(this);

            DateFormat dateformat = android.text.format.DateFormat.getMediumDateFormat(this);

            dateLabels.put(id, dateformat.format(date) + "  " + shortdate.format(date));

            lastId = returnCursor.getInt(returnCursor.getColumnIndexOrThrow("_id"));

        }

        returnCursor.close();

        recordDao.close();

        // The adapter gets this same recordIds list, which is why the static list is cleared and
        // refilled in place rather than replaced.
        adapter = new RecordAdapter(this, R.layout.main_row, recordIds);

        adapter.setOnRowClickListener(this);

        listView.setAdapter(adapter);

        // Position here is the adapter position, which indexes recordIds in openNote.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                openNote(position);
            }
        });

        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrolled = true;

                if (scrolled) {

                    scrollIndex = firstVisibleItem;

                    // For example, first row 10 with 5 visible of 15 total gives 15 < 15, which is
                    // false, so atBottom becomes true.
                    atBottom = firstVisibleItem + visibleItemCount < totalItemCount ? false : true;

                }
            }
        });

        long delayInMilliseconds = 300;

        // After 300 ms this clears initialLoad, which lets search text changes start reloading the
        // list.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrolled = true;

                initialLoad = false;

            }
        }, delayInMilliseconds);

        // Long presses now build the menu in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @SuppressLint("SimpleDateFormat")
    private void openNote(Integer position) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("currentNoteId", recordIds.get(position));
        editor.putBoolean("repeat", false);
        editor.commit();

        Intent intent = new Intent(getApplicationContext(), NoteActivity.class);
        startActivity(intent);
    }

    @SuppressLint("SimpleDateFormat")
    private void showNotifyDialog(final Integer recordId) {

        recordDao.open();

        Long notifyTime = 0L;

        Cursor returnCursor = recordDao.getRecordBasic(recordId);

        // If the record has no row, notifyTime stays 0 and the pickers keep the current time and
        // today.
        while (returnCursor.moveToNext()) {

            notifyTime = returnCursor.getLong(returnCursor.getColumnIndexOrThrow("data3"));
        }

        returnCursor.close();

        recordDao.close();

        View content = View.inflate(this, R.layout.notify_picker, null);

        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        final TimePicker tp = (TimePicker) content.findViewById(R.id.time_picker);

        final NumberPicker dp = (NumberPicker) content.findViewById(R.id.when_picker);

        ImageView trash = (ImageView) content.findViewById(R.id.trash_notif);

        trash.setTag(recordId);

        dp.setMinValue(0);
        dp.setMaxValue(365);

        // Five parallel arrays indexed by the picker value 0 to 365 hold the label, the Date and
        // its year, month and day; index 0 is today, 1 is tomorrow.
        final String[] dates = new String[366];

        Calendar c = Calendar.getInstance();

        final Date[] arrayDates = new Date[366];

        final int[] year = new int[366];
        final int[] month = new int[366];
        final int[] day = new int[366];

        dates[0] = getResources().getString(R.string.today);
        arrayDates[0] = c.getTime();

        year[0] = c.get(Calendar.YEAR);
        month[0] = c.get(Calendar.MONTH);
        day[0] = c.get(Calendar.DAY_OF_MONTH);

        // Adding DAY_OF_YEAR carries into month and year, so stepping past the last day of a year
        // gives the first day of the next year.
        c.add(Calendar.DAY_OF_YEAR, 1);

        dates[1] = getResources().getString(R.string.tomorrow);
        arrayDates[1] = c.getTime();

        year[1] = c.get(Calendar.YEAR);
        month[1] = c.get(Calendar.MONTH);
        day[1] = c.get(Calendar.DAY_OF_MONTH);

        for (int i = 2; i < 366; i++) {

            c.add(Calendar.DAY_OF_YEAR, 1);

            // Later days show the full weekday name, short month, day and year, formatted in the
            // default locale.
            dates[i] = new SimpleDateFormat("EEEE, MMM d, yyyy").format(c.getTime());

            arrayDates[i] = c.getTime();

            year[i] = c.get(Calendar.YEAR);
            month[i] = c.get(Calendar.MONTH);
            day[i] = c.get(Calendar.DAY_OF_MONTH);
        }

        if (notifyTime > 0) {
            Calendar calendar = Calendar.getInstance();
            // The stored value is in seconds, so it is multiplied by 1000 for Calendar.
            calendar.setTimeInMillis(notifyTime * 1000);

            tp.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            tp.setCurrentMinute(calendar.get(Calendar.MINUTE));

            AppConfig.log("H:" + calendar.get(Calendar.HOUR_OF_DAY) + "M:" + calendar.get(Calendar.MINUTE) + "Y:"
                    + calendar.get(Calendar.YEAR) + "M:" + calendar.get(Calendar.MONTH) + "D:" + calendar.get(Calendar.DAY_OF_MONTH));

            Calendar c2 = Calendar.getInstance();

            // select the day of the stored reminder
            for (int i = 0; i < 366; i++) {

                // Only a matching year, month and day selects an index, so a stored reminder
                // before today or more than 365 days ahead leaves the day picker at 0.
                if (c2.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && c2.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                        && c2.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) {

                    dp.setValue(i);
                }

                c2.add(Calendar.DAY_OF_YEAR, 1);
            }

        }

        // The 366 labels match the 0 to 365 range set above.
        dp.setDisplayedValues(dates);

        // Clearing through the icon dismisses the dialog and reloads the list so the row no longer
        // shows its reminder.
        trash.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                recordDao.open();

                recordDao.clearReminder(recordId);

                recordDao.close();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.reRem), Toast.LENGTH_SHORT).show();

                dialog.dismiss();

                reloadRecords(true);

                adapter.notifyDataSetChanged();
            }

        });

        content.findViewById(R.id.date_time_set).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Month comes from Calendar.MONTH, which counts from 0, just as GregorianCalendar
                // expects; seconds are left at 0.
                Calendar picked = new GregorianCalendar(year[dp.getValue()], month[dp.getValue()], day[dp.getValue()],
                        tp.getCurrentHour(), tp.getCurrentMinute());

                AppConfig.log("H:" + tp.getCurrentHour().toString() + "M:" + tp.getCurrentMinute().toString() + "Y:" + year[dp.getValue()]
                        + "M:" + month[dp.getValue()] + "D:" + day[dp.getValue()]);

                // Converted to seconds to match the stored "data3" value.
                Long pickedTime = picked.getTimeInMillis() / 1000;

                AppConfig.log("Picked time:" + pickedTime);

                // a time in the past clears the reminder
                if ((System.currentTimeMillis() / 1000) > pickedTime) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.reNo), Toast.LENGTH_SHORT).show();
                    // 0 stores the record as having no reminder.
                    pickedTime = 0L;
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.reSet), Toast.LENGTH_SHORT).show();
                }

                recordDao.open();

                recordDao.setNotifyTime(recordId, pickedTime);

                recordDao.close();

                dialog.dismiss();

                reloadRecords(true);

                adapter.notifyDataSetChanged();
            }
        });

        dialog.setView(content);
        dialog.show();

    }

    /**
     * The record id is read from the view tag, set from recordId in showNotifyDialog. The tag must
     * parse as an integer.
     */
    public void trashNotif(View btnDelete) {

        recordDao.open();

        recordDao.clearReminder(Integer.valueOf(btnDelete.getTag().toString()));

        recordDao.close();

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.reRem), Toast.LENGTH_SHORT).show();
    }

    /**
     * Scans every running service, since the limit is Integer.MAX_VALUE, and reports true if any
     * has the NotesService class name.
     */
    private boolean isServiceRunning() {

        boolean serviceRunning = false;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (NotesService.class.getName().equals(service.service.getClassName())) {

                serviceRunning = true;
            }

        }

        return serviceRunning;

    }

    @SuppressLint("InflateParams")
    private void showBackupDialog() {

        if (BackupManager.isStorageMounted()) {

            alertDialog.dismiss();

            View content = View.inflate(this, R.layout.backup_picker, null);

            final AlertDialog dialog = new AlertDialog.Builder(this).create();

            final EditText et = (EditText) content.findViewById(R.id.backup_name);

            content.findViewById(R.id.backup_set).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // replace characters not allowed in file names
                    String str = et.getText().toString();
                    // Replaces each of | ? * < " : > + [ ] / and ' with an underscore, so "a/b"
                    // becomes "a_b"; the length does not change, so only an empty entry fails the
                    // next check.
                    str = str.replaceAll("[|?*<\":>+\\[\\]/']", "_");

                    if (str.length() == 0) {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.backupNo), Toast.LENGTH_SHORT).show();

                    } else {

                        BackupManager backup = new BackupManager();

                        backup.backupDatabase(str);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.backupSaved), Toast.LENGTH_SHORT).show();

                    }

                    // The dialog closes whether or not a backup was written.
                    dialog.dismiss();
                }
            });

            dialog.setView(content);
            dialog.show();

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Duplicates the record at that list position through duplicateRecord, then reloads the whole
     * list 300 ms later on the list's message queue.
     */
    private void moveToTop(Integer position) {

        recordDao.open();

        recordDao.duplicateRecord(recordIds.get(position));

        recordDao.close();

        listView.postDelayed(new Runnable() {
            public void run() {

                reloadRecords(true);

                adapter.notifyDataSetChanged();
            }
        }, 300);
    }

    @SuppressLint("InflateParams")
    private void showRestoreDialog() {

        alertDialog.dismiss();

        if (BackupManager.isStorageMounted()) {

            if (!BackupManager.backupDir.exists()) {
                BackupManager.backupDir.mkdirs();
            }

            List<File> files = collectDbFiles(BackupManager.backupDir);

            int i = 0;

            if (files.size() != 0) {

                View content = View.inflate(this, R.layout.restore_picker, null);

                final AlertDialog dialog = new AlertDialog.Builder(this).create();

                final NumberPicker dp = (NumberPicker) content.findViewById(R.id.restore_picker);

                final String[] fileNames = new String[files.size()];

                final String[] fileNamesPath = new String[files.size()];

                for (i = 0; i < files.size(); i++) {

                    // The file path is cut after its last '/' and before its last '.', which every
                    // listed file has because each name ends in ".db".
                    String fileName = String.valueOf(files.get(i));

                    String fileStripped = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length());

                    String finalFileName = fileStripped.substring(0, fileStripped.lastIndexOf('.'));

                    // numeric names are timestamps in seconds
                    if (finalFileName.matches("[0-9]+") && finalFileName.length() > 2) {

                        // A digits-only name longer than two characters is read as seconds; for
                        // example, "123" becomes 123000 ms and then a medium date plus time label.
                        // Other names are shown as they are.
                        Long timeMillis = Long.valueOf(finalFileName);

                        timeMillis = timeMillis * 1000;

                        Date date = new Date(timeMillis);

                        DateFormat shortdate = android.text.format.DateFormat.getTimeFormat(this);

                        DateFormat dateformat = android.text.format.DateFormat.getMediumDateFormat(this);

                        finalFileName = dateformat.format(date) + "  " + shortdate.format(date);
                    }

                    if (finalFileName != null) {
                        fileNames[i] = finalFileName;

                        fileNamesPath[i] = fileName;

                    }

                }

                dp.setMinValue(0);

                // The picker range 0 to size-1 matches both arrays, so the picker value indexes
                // the path for the label the user sees.
                dp.setMaxValue(files.size() - 1);

                dp.setDisplayedValues(fileNames);

                content.findViewById(R.id.restore_set).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppConfig.log("Restoring Notes");

                        dialog.dismiss();

                        confirmRestore(fileNamesPath[dp.getValue()]);

                    }
                });

                content.findViewById(R.id.restore_trash).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AppConfig.log("Restore Trash");

                        dialog.dismiss();

                        confirmRestoreTrash(fileNamesPath[dp.getValue()]);

                    }
                });

                dialog.setView(content);
                dialog.show();

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.restoreNo), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == 0) {

            openNote(item.getGroupId());
        } else if (item.getItemId() == 1) {
            showNotifyDialog(recordIds.get(item.getGroupId()));

        } else if (item.getItemId() == 2) {

            selectedPosition = item.getGroupId();

            // With sorting 0 the record moves at once; any other sort first asks, then stores
            // sorting 0 and selects navigation item 0, which also runs onNavigationItemSelected,
            // before moving.
            if (PreferenceManager.getDefaultSharedPreferences(context).getInt("sorting", 0) == 0)
            {
                moveToTop(selectedPosition);

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.warning)
                        .setMessage(R.string.edTopMsg).setIcon(R.drawable.ic_dialog_alert);

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("sorting", 0);
                        editor.commit();

                        getActionBar().setSelectedNavigationItem(0);

                        moveToTop(selectedPosition);

                    }
                }).setNegativeButton(android.R.string.no, null).show();
            }

        } else if (item.getItemId() == 3) {

            // Stays empty when the record has no row, so an empty file is shared.
            String body = "";

            recordDao.open();

            Cursor returnCursor;

            returnCursor = recordDao.getRecordFull(recordIds.get(item.getGroupId()));

            if (returnCursor.moveToFirst()) {

                body = returnCursor.getString(returnCursor.getColumnIndexOrThrow("bt"));
            }

            returnCursor.close();

            recordDao.close();

            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RalocoNotes/");

            if (!folder.exists()) {
                // mkdir creates only the last folder level.
                folder.mkdir();
            }

            // The file name is fixed, so each share overwrites the previous file. The share intent
            // is started only when the write succeeded.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RalocoNotes/"
                    + "note.txt";

            try {

                // FileWriter truncates an existing file, so each share replaces the last one.
                FileWriter fstream = new FileWriter(filePath);
                BufferedWriter out = new BufferedWriter(fstream);

                out.write(body);
                out.close();
            }

            catch (FileNotFoundException e) {
                // Either failure shows the storage toast and returns before the share intent is
                // built.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
                return true;
            }

            // Shares a file Uri with type "text/txt" through a chooser titled with the share
            // string.
            Uri fileUri = Uri.fromFile(new File(filePath));

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType("text/txt");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));

            File file = new File(filePath);
            file.exists();

        } else if (item.getItemId() == 4) {

            // Kept in the field because the dialog callback runs after this method has returned.
            selectedPosition = item.getGroupId();

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.warning)
                    .setMessage(R.string.removeRec).setIcon(R.drawable.ic_dialog_alert);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    recordDao.open();

                    recordDao.deleteRecord(recordIds.get(selectedPosition));

                    recordDao.close();

                    // The int cast picks List.remove(int index), which removes by position; with
                    // the Integer field it would call remove(Object) and look for that value
                    // instead.
                    recordIds.remove((int) selectedPosition);

                    adapter.notifyDataSetChanged();

                    // The list shrinks at once, then a full reload 300 ms later brings the id list
                    // and maps back in line with the database.
                    listView.postDelayed(new Runnable() {
                        public void run() {

                            reloadRecords(true);

                            adapter.notifyDataSetChanged();
                        }
                    }, 300);

                }
            }).setNegativeButton(android.R.string.no, null).show();

        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(R.string.edAction);

        menu.add(info.position, 0, 0, R.string.edOpen);

        menu.add(info.position, 1, 1, R.string.edNotify);

        menu.add(info.position, 2, 2, R.string.edTop);

        menu.add(info.position, 3, 3, R.string.share);

        menu.add(info.position, 4, 4, R.string.edDelete);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        AppConfig.log("onCreate");

        recordDao = new RecordDao(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // first start: defaults, expiration 366 days from now
        if (!prefs.contains("switch")) {

            // The "switch" key marks that first-start defaults were written; the same expiry is
            // saved as setting 1 and in the preferences.
            recordDao.open();
            // 31622400 seconds is 366 days times 86400 seconds per day.
            recordDao.saveSetting(1, Long.toString(System.currentTimeMillis() / 1000 + 31622400));
            recordDao.close();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref1", false);

            editor.putString("pref5", "0");
            editor.putString("fontsize", "0");
            editor.putString("pref2", "1000000000");

            editor.putLong("expiration", System.currentTimeMillis() / 1000 + 31622400);

            // Stores the same seconds value cast to int.
            editor.putInt("timeCheck", (int) (System.currentTimeMillis() / 1000) + 31622400);
            editor.putBoolean("switch", true);
            editor.commit();

        }

        setContentView(R.layout.activity_main);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Four sort labels; a navigation position is also the stored "sorting" value.
        final String tabs[] = new String[] { getString(R.string.sort1), getString(R.string.sort2), getString(R.string.sort3),
                getString(R.string.sort4) };

        // Array Adapter for Navigation Tab
        ArrayAdapter<String> navigationAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, android.R.id.text1, tabs) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v;

                if (convertView == null) {
                    v = getLayoutInflater().inflate(R.layout.activity_main_h, null);
                } else {
                    v = convertView;
                }

                bottomText = (TextView) v.findViewById(R.id.text_bottom);
                bottomText.setText(tabs[position]);

                return v;
            }
        };

        actionBar.setListNavigationCallbacks(navigationAdapter, this);

        pref5 = prefs.getString("pref5", "");

        // The "24" default applies only when the key is missing; first start writes "0".
        fontSize = Integer.valueOf(prefs.getString("fontsize", "24"));

        getActionBar().setSelectedNavigationItem(prefs.getInt("sorting", 0));

        listView = (ListView) findViewById(R.id.listView);

        // Runs after listView is found, as setupList needs it.
        setupList();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem sortItem = menu.getItem(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            searchView = (SearchView) menu.findItem(R.id.search).getActionView();

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            menu.findItem(R.id.search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {

                    sortItem.setVisible(false);

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {

                    searchQuery = "";

                    searchText = "";

                    scrollIndex = 0;

                    lastId = 0;

                    sortItem.setVisible(true);

                    // Stops reloadRecords from posting its own restore; the runnable below clears
                    // the flag and scrolls to the top 300 ms later.
                    restoringPosition = true;

                    reloadRecords(true);

                    adapter.notifyDataSetChanged();

                    atBottom = false;

                    listView.postDelayed(new Runnable() {
                        public void run() {

                            restoringPosition = false;

                            listView.setSelectionFromTop(0, 0);

                        }
                    }, 300);

                    return true;
                }

            });

            OnQueryTextListener queryTextListener = new OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {

                    searchQuery = newText;

                    searchText = newText;

                    lastId = 0;

                    scrollIndex = 0;

                    atBottom = false;

                    // While initialLoad is still true, the text is stored but the list is not
                    // reloaded.
                    if (!initialLoad) {

                        restoringPosition = true;

                        reloadRecords(true);

                        adapter.notifyDataSetChanged();

                        listView.postDelayed(new Runnable() {
                            public void run() {

                                restoringPosition = false;

                                listView.setSelectionFromTop(0, 0);

                            }
                        }, 300);
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true consumes the submit, so only the live text changes filter the
                    // list.
                    return true;
                }

            };

            searchView.setOnQueryTextListener(queryTextListener);

        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sorting", itemPosition);
        editor.commit();

        if (bottomText != null)
            bottomText.setText(new int[] { R.string.sort1, R.string.sort2, R.string.sort3, R.string.sort4 }[itemPosition]);

        listView.postDelayed(new Runnable() {
            public void run() {

                reloadRecords(true);

                adapter.notifyDataSetChanged();
            }
        }, 100);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case R.id.search:

            break;

        case R.id.settings:

            Intent intent_settings = new Intent(getApplicationContext(), Settings.class);
            startActivity(intent_settings);
            break;

        case R.id.newnote:

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("currentNoteId", 0);
            editor.commit();

            Intent intent_note = new Intent(getApplicationContext(), NoteActivity.class);
            startActivity(intent_note);
            break;

        case R.id.restore:

            alertDialog = new AlertDialog.Builder(this).setTitle(R.string.edAction)
                    .setIcon(R.drawable.bar_backup)
                    .setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showBackupDialog();

                        }
                    })
                    .setNegativeButton(R.string.restore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showRestoreDialog();

                        }
                    }).show();

            break;
        case R.id.help:

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://developer.example/project/color-notes/"));
            startActivity(browserIntent);
            break;
        default:
            this.finish();
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The extra "type" 1 goes to NotesService when this screen finds it not running.
        if (!isServiceRunning()) {
            AppConfig.log("startService");

            Intent serviceIntent = new Intent(getApplicationContext(), NotesService.class);
            serviceIntent.putExtra("type", 1);
            startService(serviceIntent);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean changes = prefs.getBoolean("changes", false);

        // Set when settings changed: clears the flag, rereads the display preferences and reloads
        // the list 300 ms later.
        if (changes) {

            Runnable r = new Runnable() {
                public void run() {

                    // The search text is kept only while the search view exists and is shown.
                    if (searchView == null || !searchView.isShown()) {
                        searchQuery = "";
                        searchText = "";
                    }
                }
            };

            handler.postDelayed(r, 250);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("changes", false);
            editor.commit();

            pref5 = prefs.getString("pref5", "");

            fontSize = Integer.valueOf(prefs.getString("fontsize", "24"));

            listView.postDelayed(new Runnable() {
                public void run() {

                    reloadRecords(true);

                    adapter.notifyDataSetChanged();
                }
            }, 300);
        }

        // opened from a notification: show the note that the tapped one names, else the last notified
        if (notificationManager != null) {

            notificationManager.cancelAll();
            notificationManager = null;

            SharedPreferences.Editor editor = prefs.edit();
            // Uses the "_id" extra of the starting intent, falling back to lastNoteId; the extra
            // is removed right after so a later resume of the same intent falls back to
            // lastNoteId.
            editor.putInt("currentNoteId", getIntent().getIntExtra("_id", lastNoteId));
            getIntent().removeExtra("_id");
            editor.putBoolean("repeat", true);
            editor.commit();

            Intent intent_note = new Intent(getApplicationContext(), NoteActivity.class);
            startActivity(intent_note);
        }

    }
}
