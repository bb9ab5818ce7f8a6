package com.alsavik.application;

/**
 * Shared constant values of the app.
 */
public class AppConfig {

    public static Integer defaultLevel = 0;
    public static Integer lineCount = 0;
    public static Integer checkboxCount = 0;
    public static float lineHeight = 0.0f;
    public static Integer MAX_AGE_SECONDS = 30 * 24 * 60 * 60; // 30 days in seconds
    public static Long BACKUP_INTERVAL_SECONDS = 20L * 60L * 60L; // 20 hours in seconds

    public static String BACKUP_FOLDER = "NotesArchive";
    public static String DATABASE_NAME = "NOTESARCHIVE";

    public static void log(String string) {
    }
}
