/*
 * Reads and writes the records and settings tables. open() must run before any other method, since
 * every query uses the database field it sets, and close() releases it. Inserts and duplicates
 * report the new row id by reading MAX(_id) right after the insert. Query methods return raw
 * cursors that the caller must close.
 */
package com.alsavik.application;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

public class RecordDao {

    private static final String TABLE_RECORDS = "records";
    private static final String TABLE_RECORDS_FIELD_ID = "_id";
    private static final String TABLE_RECORDS_FIELD_HEAD = "ht";
    private static final String TABLE_RECORDS_FIELD_BODY = "bt";
    private static final String TABLE_RECORDS_FIELD_DATA1 = "data1";
    private static final String TABLE_RECORDS_FIELD_DATA2 = "data2";
    private static final String TABLE_RECORDS_FIELD_DATA3 = "data3";
    private static final String TABLE_RECORDS_FIELD_DATA4 = "data4";
    private static final String TABLE_RECORDS_FIELD_TIME = "time";
    private static final String TABLE_RECORDS_FIELD_TIMEM = "timem";
    private static final String TABLE_SETTINGS = "settings";
    private static final String TABLE_FIELD_SETTINGS_ID = "_id";
    private static final String TABLE_SETTINGS_FIELD_DATA = "data";

    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    public RecordDao(Context context) {
        this.context = context;
    }

    /**
     * "_id > -1" matches every AUTOINCREMENT id, so this empties the table; SQLite's AUTOINCREMENT
     * still never reuses the old ids.
     */
    public void deleteAllRecords() {
        database.delete(TABLE_RECORDS, "_id > -1", null);
    }

    /**
     * data3 is not set and stays NULL, so a new record has no reminder until setNotifyTime runs.
     */
    public Integer insertRecord(String ht, String bt, Integer data1, Integer data2, String data4, Long time) {

        ContentValues values = new ContentValues();
        values.put(TABLE_RECORDS_FIELD_HEAD, ht );
        values.put(TABLE_RECORDS_FIELD_BODY, bt );
        values.put(TABLE_RECORDS_FIELD_DATA1, data1 );
        values.put(TABLE_RECORDS_FIELD_DATA2, data2 );
        values.put(TABLE_RECORDS_FIELD_DATA4, data4 );
        values.put(TABLE_RECORDS_FIELD_TIME, time );
        values.put(TABLE_RECORDS_FIELD_TIMEM, time ); // modified time the same in the beginning

        database.insert(TABLE_RECORDS, null, values);

        // AUTOINCREMENT gives the new row the highest id so far, so MAX(_id) on this connection
        // returns it; the aggregate yields one row, which the loop reads.
        String sqlReturnLastId = "SELECT MAX(" + TABLE_RECORDS_FIELD_ID + ") AS max_id FROM " + TABLE_RECORDS ;
        Cursor cursor = database.rawQuery(sqlReturnLastId, null);
        Integer last_id = 0;
        if (cursor.moveToFirst()) {
            do {
                last_id = cursor.getInt(0);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return last_id;
    }

    /**
     * data3 is compared with epoch seconds by findPendingReminders, so alarm_time must be in
     * seconds. The quoted id still matches because SQLite applies the column's integer affinity to
     * the literal.
     */
    public void setNotifyTime(Integer record_id, long alarm_time){

        ContentValues cv = new ContentValues();
        cv.put(TABLE_RECORDS_FIELD_DATA3, alarm_time );

        // set reminder time for specified option
        database.update(TABLE_RECORDS, cv, "_id = '"+record_id+"' ", null);
    }

    /**
     * Changes content and timem only; time and the reminder in data3 keep their values.
     */
    public void updateRecord(Integer _id, String ht, String bt, Integer data1, Integer data2, String data4, Long timem) {

        ContentValues values = new ContentValues();
        values.put(TABLE_RECORDS_FIELD_HEAD, ht );
        values.put(TABLE_RECORDS_FIELD_BODY, bt );
        values.put(TABLE_RECORDS_FIELD_DATA1, data1 );
        values.put(TABLE_RECORDS_FIELD_DATA2, data2 );
        values.put(TABLE_RECORDS_FIELD_DATA4, data4 );
        values.put(TABLE_RECORDS_FIELD_TIMEM, timem ); // time modified

        database.update(TABLE_RECORDS, values, "_id = '" + _id + "' ", null);
    }

    /**
     * Setting data3 to 0 fails the "data3 > 0" test, so NotesService does not fire this reminder
     * again; returns true whether or not a row changed.
     */
    public boolean clearReminder(Integer record_id) {

        ContentValues values = new ContentValues();
        values.put(TABLE_RECORDS_FIELD_DATA3, 0 ); // set notified

        database.update(TABLE_RECORDS, values, "_id = '" + record_id + "' ", null);
        return true;
    }

    /**
     * settings._id has no uniqueness constraint, so this lookup is what keeps one row per id; the
     * update changes every row holding that id.
     */
    public void saveSetting(Integer _id, String data) {

        // CHECK IF SETTING EXISTS AND UPDATE, CREATE NEW OTHERWISE //
        String sql = "SELECT * FROM " + TABLE_SETTINGS + " WHERE " + TABLE_FIELD_SETTINGS_ID + " = " + _id + " limit 1";
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.moveToNext()) {

            // UPDATE SETTING
            ContentValues values = new ContentValues();
            values.put(TABLE_SETTINGS_FIELD_DATA, data );
            database.update(TABLE_SETTINGS, values, "_id = " + _id, null);

        }else{

            // CREATE NEW SETTING
            ContentValues values = new ContentValues();
            values.put(TABLE_FIELD_SETTINGS_ID, _id );
            values.put(TABLE_SETTINGS_FIELD_DATA, data );

            database.insert(TABLE_SETTINGS, null, values);
        }

        cursor.close();
    }

    public void deleteRecord(Integer record_id) {
        database.delete(TABLE_RECORDS, "_id = " + record_id, null);
    }

    /**
     * Copies the record into a new row and then deletes the original, so the record moves to a
     * new, highest _id, which is returned. A missing source returns 0 with nothing inserted or
     * deleted.
     */
    public Integer duplicateRecord(Integer record_id) {

        Integer _id = 0;

        Cursor cursor = getRecordFull(record_id);

        // select required fields and insert as a new record
        if (cursor.moveToFirst()) {

            ContentValues values = new ContentValues();
            values.put(TABLE_RECORDS_FIELD_HEAD, cursor.getString(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_HEAD)));
            values.put(TABLE_RECORDS_FIELD_BODY, cursor.getString(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_BODY)));
            values.put(TABLE_RECORDS_FIELD_DATA1, cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_DATA1)));
            values.put(TABLE_RECORDS_FIELD_DATA2, cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_DATA2)));
            values.put(TABLE_RECORDS_FIELD_DATA3, cursor.getLong(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_DATA3)));
            values.put(TABLE_RECORDS_FIELD_DATA4, cursor.getString(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_DATA4)));
            values.put(TABLE_RECORDS_FIELD_TIME, cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_TIME)));
            values.put(TABLE_RECORDS_FIELD_TIMEM, cursor.getInt(cursor.getColumnIndexOrThrow(TABLE_RECORDS_FIELD_TIMEM)));

            database.insert(TABLE_RECORDS, null, values);

            String sqlReturnLastId = "SELECT MAX(" + TABLE_RECORDS_FIELD_ID + ") AS max_id FROM " + TABLE_RECORDS;
            Cursor cursor2 = database.rawQuery(sqlReturnLastId, null);

            if (cursor2.moveToFirst()) {
                do {
                    _id = cursor2.getInt(0);
                } while (cursor2.moveToNext());
            }
            cursor2.close();

            // Deleting only after the insert and id lookup means the old row stays when the copy
            // step throws.
            deleteRecord(record_id);
        }
        cursor.close();

        return _id;
    }

    /**
     * Pages through records 50 at a time in descending order, optionally below an id and filtered
     * by text.
     */
    public Cursor searchRecords(Integer belowId, String strFilter, String strFilter2) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String where = "";
        String order_by = "ORDER BY _id";
        String search = "";
        String[] args = null;

        // Preference "sorting": 1 orders by data2, 2 by timem, 3 by time, any other value by _id.
        switch (prefs.getInt("sorting",0)) {
            case 1:
                order_by = "ORDER BY data2";
                break;
            case 2:
                order_by = "ORDER BY timem";
                break;
            case 3:
                order_by = "ORDER BY time";
                break;
            default:
                break;
        }

        // belowId 0 or less means no id bound, e.g. the first page.
        if (belowId > 0) {
            where = "WHERE";
        }

        // The filter is a substring match on ht or bt, passed as bound arguments. With belowId 120
        // and filter "milk" the clause becomes "WHERE _id < 120 AND (ht LIKE ? OR bt LIKE ?)" with
        // both arguments "%milk%".
        if (strFilter.length() > 0) {

            if (where.length() > 1)
                search += "AND (ht LIKE ? OR bt LIKE ?)";
            else
                search += "(ht LIKE ? OR bt LIKE " + " ?)";
            where = "WHERE";
            args = new String[]{"%" + strFilter + "%", "%" + strFilter + "%"};
        }

        // Empty parts leave only extra spaces, so the statement stays valid whether or not either
        // clause is present.
        String sql = "SELECT _id, ht, bt, data1, data2, data3, data4, time "
                + "FROM " + TABLE_RECORDS + " " + where + " "
                + (belowId > 0 ? " _id < " + belowId + " " : "") + " "
                + search + " "
                + order_by + " DESC limit 50";
        return database.rawQuery(sql, args);
    }

    /**
     * Due means data3 is positive and below now plus 7 seconds. At now 1700000000, data3
     * 1700000005 matches and 1700000010 waits; a limit of 1 returns one row at most.
     */
    public Cursor findPendingReminders() {

        String sql = "SELECT _id, ht, bt, data1, data2, time, timem "
                + "FROM " + TABLE_RECORDS + " where data3 > 0 and "
                + "data3 <" + ((System.currentTimeMillis()/1000) + 7)
                + " limit 1";

        return database.rawQuery(sql, null);
    }

    /**
     * Returns the record's columns including data4, but not data5 to data7.
     */
    public Cursor getRecordFull(Integer record_id) {

        String sql = "SELECT _id, ht, bt, data1, data2, data3, data4, time, timem "
                + "FROM " + TABLE_RECORDS + " where "
                + "_id = " + record_id
                + " limit 1";

        return database.rawQuery(sql, null);
    }

    /**
     * Same lookup as getRecordFull without data4.
     */
    public Cursor getRecordBasic(Integer record_id) {

        String sql = "SELECT _id, ht, bt, data1, data2, data3, time, timem "
                + "FROM " + TABLE_RECORDS + " where "
                + "_id = " + record_id
                + " limit 1";

        return database.rawQuery(sql, null);
    }

    /**
     * Makes a new helper on every call and returns this so calls can chain, as in records.open().
     */
    public RecordDao open() {
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database obtained from it; open() is needed again before
     * further use.
     */
    public void close() {
        helper.close();
    }
}
