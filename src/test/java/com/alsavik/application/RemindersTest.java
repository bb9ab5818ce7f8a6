/*
 * Drives the reminder feature end to end under Robolectric: notes are stored through RecordDao,
 * the list screen and its notify picker dialog set or clear a note's reminder, and NotesService
 * turns due reminders into notifications. Each test reads the outcome back from the data3 column,
 * the latest toast, the shadow NotificationManager and the static media player. Time is advanced
 * only by idling the main looper, so waits like 59 or 60 seconds are looper time, not wall time.
 * Settings chosen on the Settings screen are read later by the service, so they must be set before
 * it runs.
 */
package com.alsavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.media.RingtoneManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Robolectric gives each test a fresh application but leaves MainActivity's static fields as
     * the previous test left them, so they are reset first.
     */
    @Before
    public void cleanList() {
        Ui.resetStatics();
    }

    /** Sets the day (picker index) and time in the notify picker on screen and presses a control. */
    void pick(int day, int hour, int minute, int control) {
        // Takes the most recent dialog, so the action that opens the notify picker must come just
        // before this call.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.when_picker)).setValue(day);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentHour(hour);
        ((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentMinute(minute);
        dialog.findViewById(control).performClick();
        // Runs 400 ms of looper time so the work the click posts, the save and the toast, is done
        // before the test reads them.
        Ui.idle(400);
    }

    /** Stores a note whose reminder is due this many seconds from now. */
    static int storeWithReminder(String title, String body, long time, long dueIn) {
        int id = Ui.store(title, body, 8, time);
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication()).open();
        // The notify time is in epoch seconds. A negative dueIn puts it in the past: -5 makes the
        // reminder five seconds overdue, so the service treats it as due.
        dao.setNotifyTime(id, System.currentTimeMillis() / 1000 + dueIn);
        dao.close();
        return id;
    }

    @Test
    public void notifyPickerSetsPastAndClearedReminders() {
        // The note is stored before the list is built, so it appears as row 0.
        int id = Ui.store("Dentist", "call the dentist", 8, 1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle(400);

        Ui.contextAction(activity, 0, 1);
        // Day index 1 at 09:30 is the next day. That moment lies after now and before now plus two
        // days, which is what the next asserts check.
        pick(1, 9, 30, R.id.date_time_set);
        // data3 holds the reminder time in seconds, and "0" means no reminder.
        long tomorrow = Long.parseLong(Ui.field(id, "data3"));
        assertTrue(tomorrow > System.currentTimeMillis() / 1000);
        assertTrue(tomorrow < System.currentTimeMillis() / 1000 + 2 * 86400);
        assertEquals(Ui.string(R.string.reSet), Ui.toast());
        ListView list = activity.findViewById(R.id.listView);
        assertTrue(list.getChildAt(0).findViewById(R.id.row_reminder).isActivated());

        list.getChildAt(0).findViewById(R.id.row_reminder).performClick();
        // Day 0 at 00:00 is today's midnight, already past, so the note ends with no reminder and
        // the reNo toast.
        pick(0, 0, 0, R.id.date_time_set);
        assertEquals("0", Ui.field(id, "data3"));
        assertEquals(Ui.string(R.string.reNo), Ui.toast());
        assertTrue(!list.getChildAt(0).findViewById(R.id.row_reminder).isActivated());

        Ui.contextAction(activity, 0, 1);
        pick(1, 9, 30, R.id.date_time_set);
        Ui.contextAction(activity, 0, 1);
        // A reminder is set first so that the trash control has one to remove, giving data3 "0"
        // and the reRem toast.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.trash_notif).performClick();
        Ui.idle(400);
        assertEquals("0", Ui.field(id, "data3"));
        assertEquals(Ui.string(R.string.reRem), Ui.toast());
    }

    @Test
    public void dueReminderIsNotifiedWithTheSettingsAndReopensTheNote() {
        Context app = RuntimeEnvironment.getApplication();
        // One reminder five seconds overdue and one due in an hour, so only the first may fire.
        int due = storeWithReminder("Dentist", "call the dentist", 1000, -5);
        int later = storeWithReminder("Party", "buy a cake", 2000, 3600);

        // the LED colour and sound, chosen in Settings
        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("ledcolor")).setValue("#ff0000");
        RingtonePreference sound = (RingtonePreference) fragment.findPreference("notification_sound1");
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        // The picker result is delivered directly. The request code is read by reflection because
        // the preference keeps it in a private field.
        sound.onActivityResult(ReflectionHelpers.getField(sound, "mRequestCode"), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        // ShadowMediaPlayer fails to prepare a source with no registered media info. This one
        // lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chime), new MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);

        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotesService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records started services, so the test checks the start intent and then
        // runs the service with it.
        Robolectric.buildService(NotesService.class, start).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // At 59 000 ms of looper time nothing is posted, and one more second, 60 000 ms in all,
        // yields exactly one notification.
        Ui.idle(59000);
        assertEquals(0, shadowOf(manager).size());
        Ui.idle(1000);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("call the dentist", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0xffff0000, posted.get(0).ledARGB);
        MediaPlayer player = ReflectionHelpers.getStaticField(NotesService.class, "mediaPlayer");
        assertEquals(DataSource.toDataSource(app, chime), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // The notified note's reminder is cleared to 0, while the one due in an hour keeps its
        // time.
        assertEquals("0", Ui.field(due, "data3"));
        assertTrue(Long.parseLong(Ui.field(later, "data3")) > 0);

        // Pausing and resuming the list opens the notified note in NoteActivity and records its id
        // as currentNoteId.
        list.pause().resume();
        assertEquals(NoteActivity.class.getName(), Ui.started(list.get()).getComponent().getClassName());
        assertEquals(due, Ui.prefs().getInt("currentNoteId", 0));
    }

    @Test
    public void eachDueReminderKeepsItsNotificationWhichReopensItsNote() {
        Context app = RuntimeEnvironment.getApplication();
        int first = storeWithReminder("Dentist", "call the dentist", 1000, -5);
        storeWithReminder("Party", "buy a cake", 2000, -5);
        // no sound chosen: the device's notification sound
        Uri sound = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new MediaInfo(1000, 0));

        Robolectric.buildService(NotesService.class).create().startCommand(0, 1);
        // After 120 s both overdue notes have been notified, and the two notifications coexist
        // rather than one replacing the other.
        Ui.idle(120000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        MediaPlayer player = ReflectionHelpers.getStaticField(NotesService.class, "mediaPlayer");
        assertEquals(DataSource.toDataSource(app, sound), shadowOf(player).getDataSource());

        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("call the dentist")) {
                // Relaunching the list with the intent saved in the dentist notification's
                // PendingIntent selects that note.
                Robolectric.buildActivity(MainActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
            }
        }
        assertEquals(first, Ui.prefs().getInt("currentNoteId", 0));
    }
}
