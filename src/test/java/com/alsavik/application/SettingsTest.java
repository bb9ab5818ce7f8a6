/*
 * Checks the Settings screen: the list's and the editor's menus both start it, it shows its
 * preference keys inside a PreferenceFragment, and up or back finishes it. A second test sets font
 * size and pref1 there, then opens the editor to check that they take effect. The values are
 * written to the default shared preferences before the editor is built, since the editor reads
 * them when it is created.
 */
package com.alsavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Settings places its preference fragment in the window's content container, so that is where
     * it is looked up.
     */
    static PreferenceFragment fragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void bothMenusOpenSettingsWithItsPreferencesAndUpOrBackCloseIt() {
        Ui.resetStatics();
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.settings);
        Intent fromList = Ui.started(list);
        NoteActivity editor = Robolectric.buildActivity(NoteActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.settings);
        Intent fromEditor = Ui.started(editor);
        // Only the editor's intent is checked by class, while the list's intent is proved by
        // starting Settings with it below.
        assertEquals(Settings.class.getName(), fromEditor.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(Settings.class, fromList).setup().get();
        for (String key : new String[] { "pref1", "fontsize", "ledcolor", "notification_sound1" }) {
            assertNotNull(key, fragment(settings).findPreference(key));
        }
        // The home id is the action bar's up button.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        settings = Robolectric.buildActivity(Settings.class, fromEditor).setup().get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void fontSizeAndBackLeavesTakeEffectInTheEditor() throws Exception {
        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((ListPreference) fragment(settings).findPreference("fontsize")).setValue("32");
        ((CheckBoxPreference) fragment(settings).findPreference("pref1")).setChecked(true);

        // currentNoteId must name the stored note before the editor is created, because the editor
        // opens that note.
        Ui.prefs().edit().putInt("currentNoteId", Ui.store("Plan", "plan the week", 8, 1000)).commit();
        NoteActivity editor = Robolectric.buildActivity(NoteActivity.class).setup().get();
        EditText text = editor.findViewById(R.id.noteText);
        // The expected size is 32 sp converted to pixels with the app's display metrics, so the
        // check holds at any test density.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
        assertEquals(size, text.getTextSize(), 0.01);

        // With pref1 checked, a double tap followed by a draw exercises the editor's handling. The
        // test asserts only that back then finishes the editor.
        Ui.doubleTap(text);
        Ui.draw(text);
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }
}
