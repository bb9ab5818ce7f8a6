/*
 * Sticky background service that polls the records table every 60 seconds for a reminder that is
 * due. For each one found it posts a notification, plays a sound and clears the reminder.
 * onStartCommand sets the static DAO, preferences and context, then starts the loop in
 * checkDueRecords. After each pass the loop reposts itself on the Handler until onDestroy removes
 * its callbacks. showNotification writes the notification manager and last note id into
 * MainActivity statics, which both classes share.
 */
package com.alsavik.application;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NotesService extends Service {

    /**
     * Single-thread scheduler, used only for the delayed task that screenReceiver schedules.
     */
    final private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    static RecordDao records;
    IntentFilter intentFilter;
    static Context appContext;
    Handler handler = new Handler();
    static ScheduledFuture<?> scheduledTask = null;
    static ScheduledFuture<?> pendingTask;
    static SharedPreferences prefs;
    private static boolean mediaPlaying;

    private static MediaPlayer mediaPlayer;

    protected static boolean isRunning = false;
    protected static int counter = 0;
    protected static Long lastSeenTime = 0L;

    String statusText="";

    public NotesService() {
        intentFilter = new IntentFilter();
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            // This means that the screen is on or off
            if (action.equals(Intent.ACTION_SCREEN_ON)) {

            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.e("Screen", "OFF");
            } else {
                // Broadcasts with extra type 1 schedule a task 5 seconds ahead only while
                // pendingTask is null; nothing here resets it, so later type-1 broadcasts schedule
                // nothing.
                if(extras.getInt("type")==1){
                    if(pendingTask==null) {

                        pendingTask = executor.schedule(new Runnable() {
                            public void run() {
                            }
                        }, 5000, TimeUnit.MILLISECONDS);
                    }
                }
                else if(extras.getInt("type")==2){}
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Each start replaces records and prefs and calls checkDueRecords, which posts another
     * self-repeating pass; a second start therefore runs a second polling chain beside the first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        records = new RecordDao(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appContext = this;

        AppConfig.log("Service started");

        checkDueRecords();

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }



    /**
     * Posts one pass 60,000 ms ahead on the Handler of the thread that built the service. The pass
     * opens the DAO, notifies, closes it and calls this method again, giving a steady one-minute
     * period.
     */
    public void checkDueRecords() {

        if(records==null) records = new RecordDao(this);
        final int checkDelay = 60000;
        handler.postDelayed(new Runnable() {
            public void run() {

                Cursor c = null;

                try {
                    Integer _id;
                    String body;

                    // SEARCH ALL DUE RECORDS //
                    records.open();
                    // The query returns at most one row, so at most one reminder fires per pass
                    // and others wait for later minutes.
                    c = records.findPendingReminders();

                    while (c.moveToNext()) {

                        _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                        body = c.getString(c.getColumnIndexOrThrow("bt"));
                        AppConfig.log("bt:" + body);

                        // Long bodies are cut to their first 64 characters. A null body throws
                        // here and is caught below before clearReminder runs, so that row is found
                        // again on the next pass.
                        if (body.length() > 64) {
                            body = body.substring(0, 64);
                        }

                        showNotification(_id, body);

                        // set data3 to zero to avoid trigger
                        records.clearReminder(_id);
                    }

                    c.close();
                    records.close();

                } catch (Exception e) {
                    // Any failure is logged and resources closed, and the loop still continues at
                    // the call below.
                    Log.e("NotesService", "checking due reminders failed", e);
                    if (c != null) c.close();
                    records.close();
                }

                checkDueRecords();
            }

        }, checkDelay);
    }

    /**
     * Cancels the notification tracked through MainActivity, then posts a new one. Its
     * notification id and its PendingIntent request code are both the record id, so each record
     * keeps one notification, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private void showNotification(Integer _id, String bt) {

        MainActivity.lastNoteId = _id;

        if (MainActivity.notificationManager != null) {
            MainActivity.notificationManager.cancel(_id);
            MainActivity.notificationManager = null;
        }

        MainActivity.notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Extras "MainActivity"="1" and "_id" travel to MainActivity when the notification is
        // tapped.
        Intent intent = new Intent(appContext, MainActivity.class).putExtra("MainActivity", "1").putExtra("_id", _id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Color Checklist")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bt))
                .setContentText(bt);

        builder.setTicker(bt);

        PendingIntent pIntent = PendingIntent.getActivity(appContext, _id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // LED color comes from preference "ledcolor", default "#ffffff", blinking 5000 ms on and
        // 5000 ms off. A malformed color string makes parseColor throw, which ends the pass in its
        // catch.
        builder.setLights(Color.parseColor(prefs.getString("ledcolor", "#ffffff")), 5000, 5000);

        builder.setContentIntent(pIntent);
        MainActivity.notificationManager.notify(_id, builder.build());

        // Sound URI from preference "notification_sound1", falling back to the system default
        // notification sound.
        Uri sound = Uri.parse(prefs.getString("notification_sound1", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

        playSound(appContext, sound);

    }

    /**
     * Releases any earlier player before making a new one, so only the latest sound plays. An
     * IOException releases and clears the player.
     */
    private static void playSound(Context context, Uri alert) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Plays on the alarm stream only when its volume is above zero; otherwise the player
            // stays unprepared until the next call releases it.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlaying = true;
            }
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
