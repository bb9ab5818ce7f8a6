package com.alsavik.application;

/**
 * Shared constant values of the app.
 */
public class AppConfig {

    public static Integer defaultLevel = 0;
    public static Integer defaultCount = 0;
    public static Integer defaultFlags = 0;
    public static float defaultScale = 0.0f;
    public static Integer MAX_AGE_SECONDS = 30 * 24 * 60 * 60; // 30 days in seconds
    public static Long CACHE_DURATION = 20L * 60L * 60L; // 20 hours in seconds

    public static String APP_NAME = "NotesArchive";
    public static String APP_NAME_UPPER = "NOTESARCHIVE";

    public static void log(String string) {
    }
}
