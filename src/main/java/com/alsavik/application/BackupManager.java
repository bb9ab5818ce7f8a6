/*
 * Copies the app's SQLite database file between the app's data directory and a folder on external
 * storage, giving backup and restore. backupDatabase checks that external storage is mounted and
 * creates the backup folder if needed. It then deletes timestamp-named backups older than
 * AppConfig.MAX_AGE_SECONDS and copies the live file into a new ".db" file. restoreBackup copies a
 * chosen file back over the live file. Both use the static file locations and copyFile, report
 * success as a boolean and print rather than rethrow IOException.
 */
package com.alsavik.application;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class BackupManager {

    /**
     * Backup folder at the root of external storage, named by AppConfig.BACKUP_FOLDER;
     * backupDatabase creates it when it is absent.
     */
    public static final File backupDir = new File(Environment.getExternalStorageDirectory(), AppConfig.BACKUP_FOLDER);
    /**
     * Live database file named by AppConfig.DATABASE_NAME; backupDatabase reads it, and
     * restoreBackup overwrites it in place.
     */
    private static final File liveDbFile = new File(Environment.getDataDirectory() +
            "/data/com.example_app2/databases/" + AppConfig.DATABASE_NAME);
    public static final String BACKUP_FOLDER_NAME = "com.alsavik.application.b";
    /**
     * Recursively collects every file whose name ends in ".db" under the given folder, descending
     * into subfolders; yields an empty list when the folder cannot be listed.
     */
    private List<File> findDatabaseFiles(File file) {

        List<File> files = new ArrayList<File>();

        // listFiles returns null for a path that is not a directory or cannot be read, so this
        // guard keeps the loop from throwing.
        if (file.listFiles() != null) {

            for (File f : file.listFiles()) {

                if (f.isDirectory()) {
                    files.addAll(findDatabaseFiles(f));
                } else {
                    if (f.getName().endsWith(".db")) {
                        files.add(f);
                    }
                }
            }
        }

        return files;
    }

    /**
     * Copies src into dst through file channels, with dst truncated by FileOutputStream on open.
     */
    private static void copyFile(final File src, final File dst) throws IOException {

        final FileChannel inChannel = new FileInputStream(src).getChannel();
        final FileChannel outChannel;
        // If dst cannot be opened, the already open input channel is closed before rethrowing, so
        // no file handle is left open; once both are open, the finally block closes them.
        try {
            outChannel = new FileOutputStream(dst).getChannel();
        } catch (IOException e) {
            inChannel.close();
            throw e;
        }

        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) {
                inChannel.close ();
            }
            if (outChannel != null) {
                outChannel.close ();
            }
        }
    }

    public static boolean isStorageMounted() {

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns true only when storage is mounted, the file at path exists and the copy finishes; an
     * IOException is printed and gives false.
     */
    public static boolean restoreBackup(String path) {

        if (isStorageMounted() == false) {
            return false;
        }

        File backupFile = new File(path);

        AppConfig.log("AAAA");
        AppConfig.log(liveDbFile.toString());
        AppConfig.log(path);

        if (backupFile.exists()) {
            try {
                // createNewFile does nothing when the file already exists; the copy then
                // overwrites its contents.
                liveDbFile.createNewFile();
                copyFile(backupFile, liveDbFile);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * An empty fileName gives a name from the current epoch seconds, e.g. "1700000000.db";
     * "weekly" gives "weekly.db". Only the numeric form is later eligible for age cleanup.
     */
    public boolean backupDatabase(String fileName) {

        if (isStorageMounted() == false) {
            return false;
        }

        String file = "";

        if (fileName.equals("") == true)    file = System.currentTimeMillis()/1000 + ".db";
        else file = fileName + ".db";

        File backupFile = new File(backupDir, file);

            AppConfig.log("BBBB");
            AppConfig.log(liveDbFile.toString());

            if (backupDir.exists() == false) backupDir.mkdirs();
            List<File> files = findDatabaseFiles(backupDir);

            int i = 0;
            for (i = 0; i < files.size(); i++) {

                String str = String.valueOf(files.get(i));
                // Takes the part after the last '/', then drops the extension, e.g.
                // ".../NotesArchive/1690000000.db" gives "1690000000".
                String name = str.substring(str.lastIndexOf('/') + 1, str.length());
                String time = name.substring(0, name.lastIndexOf('.'));

                // Only all-digit names longer than two characters count as timestamps, so
                // custom-named backups are never removed here.
                if(time.matches("[0-9]+") && time.length() > 2) {

                    // Cutoff is now minus 2,592,000 seconds (30 days): with now at 1700000000,
                    // files named below 1697408000 are deleted.
                    if (Long.valueOf(time) < System.currentTimeMillis() / 1000 - AppConfig.MAX_AGE_SECONDS) {
                        AppConfig.log("CLEANUP:" + str);
                        files.get(i).delete();
                    }
                }
            }

            // Cleanup runs before the copy, so the backup being written is never a deletion
            // candidate.
            try {
                backupFile.createNewFile();
                copyFile(liveDbFile, backupFile);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        return false;
    }
}
