/*
 * Opens the app's SQLite database named AppConfig.DATABASE_NAME at schema version 4 and builds the
 * settings and records tables when the database is first created.
 */
package com.alsavik.application;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 4;

    // Table creation
    private static final String CREATE_SETTINGS_TABLE = "create table if not exists settings(_id integer, data text not null);";
    /**
     * records: ht and bt hold head and body text, data3 holds a reminder time in epoch seconds (0
     * or NULL meaning none), time and timem hold creation and modification times.
     */
    private static final String CREATE_RECORDS_TABLE = "create table if not exists records(_id integer primary key autoincrement, ht text null,bt text null,data1 integer null,data2 integer null,data3 integer null,data4 text null,data5 integer null,data6 integer null,data7 text null,time integer not null,timem integer not null);";

    public DatabaseHelper(Context context) {
        super(context, AppConfig.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SETTINGS_TABLE);
        db.execSQL(CREATE_RECORDS_TABLE);
    }

    /**
     * Left empty, so raising DATABASE_VERSION runs no schema change on existing databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
