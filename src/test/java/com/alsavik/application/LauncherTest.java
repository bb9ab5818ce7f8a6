/*
 * Finds the launcher activity through the package manager instead of naming MainActivity, so the
 * test follows the manifest. One note is written through RecordDao before launch, and the main
 * looper is drained so the list loads it. The ListView is then laid out by hand so that its rows
 * exist to print and count.
 */
package com.alsavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as Android's launcher does: the activity that the manifest names MAIN/LAUNCHER,
 * and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityShowsTheNoteList() throws Exception {

        // The record goes in before the activity starts, so the first list load already contains
        // it.
        RecordDao dao = new RecordDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insertRecord("Shopping", "milk, bread", 1, 8, "", System.currentTimeMillis() / 1000);
        dao.close();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one activity may answer MAIN/LAUNCHER in this package.
        assertEquals(1, found.size());

        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.listView);
        list.measure(0, 0);
        // Without measure and layout, the ListView creates no child rows and getChildCount stays
        // 0.
        list.layout(0, 0, 480, 800);

        System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        // The action bar's navigation index is the stored sorting choice.
        System.out.println("sorting: " + activity.getActionBar().getSelectedNavigationIndex());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            TextView date = list.getChildAt(i).findViewById(R.id.row_date);
            System.out.println("  " + title.getText() + "   " + date.getText());
        }

        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 0);
    }
}
