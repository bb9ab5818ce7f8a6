/*
 * Checks PrivateChatActivity: the chat page loads with a uid derived from the device only once
 * READ_PHONE_STATE is granted, and a refusal closes the screen with a toast. It also checks that
 * the keyboard raises the web view by its height and that a page starting on one host goes to a
 * custom tab. The setup fakes the phone identifiers and ANDROID_ID and builds the expected page
 * address from them.
 */
package com.alsavik.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.util.UUID;

import im.delight.android.webview.AdvancedWebView;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static final String[] PHONE = { Manifest.permission.READ_PHONE_STATE };
    String chat;

    @Before
    public void phone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8991101200003204510");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The high 64 bits are the sign-extended hash code of the ANDROID_ID string; the low 64
        // bits put the device id hash in the upper half, OR'd with the SIM serial hash.
        UUID device = new UUID("9774d56d682e549c".hashCode(),
                ((long) "356938035643809".hashCode() << 32) | "8991101200003204510".hashCode());
        chat = "https://chat.example/chat2/app.php?uid=" + device;
        // On a device a created WebView allows CookieSyncManager.getInstance(); Robolectric wants this.
        CookieSyncManager.createInstance(app);
    }

    /**
     * Gives the last address the web view was asked to load, or null while nothing has been
     * loaded.
     */
    static String loaded(PrivateChatActivity activity) {
        return shadowOf((AdvancedWebView) activity.findViewById(R.id.webview_chat)).getLastLoadedUrl();
    }

    @Test
    public void withThePermissionTheChatLoadsWithTheDeviceId() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
        assertEquals(chat, loaded(activity));

        activity.findViewById(R.id.close_chat).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutItTheScreenAsksAndClosesWhenRefused() {
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
        // Without the grant, the activity requests the phone permission and loads nothing until
        // the answer arrives.
        assertEquals(PHONE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(loaded(activity));
        // Delivers the answer to the request with code 101 as the system would; a denial finishes
        // the activity.
        activity.onRequestPermissionsResult(101, PHONE, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
        assertTrue(Ui.toast().contains("not granted"));

        activity = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
        // The grant is recorded before the granted result is delivered, and the chat then loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        activity.onRequestPermissionsResult(101, PHONE, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(chat, loaded(activity));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theKeyboardLiftsTheChatByItsHeightInPixels() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
        View layout = activity.findViewById(R.id.webview_layout);
        // a keyboard 500 px high leaves the rest of the screen visible
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(layout.getRootView().getHeight() - 500);
        // The margin is read only after this dispatch runs the layout listener.
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        int margin = ((RelativeLayout.LayoutParams) activity.findViewById(R.id.webview_chat).getLayoutParams()).bottomMargin;
        // The expected margin is the 500 px keyboard plus chat_keyboard_margin, which getDimension
        // already returns in pixels at xhdpi.
        assertEquals(500 + (int) activity.getResources().getDimension(R.dimen.chat_keyboard_margin), margin);
    }

    @Test
    public void aPageStartingOnTMeOpensInACustomTab() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        PrivateChatActivity activity = Robolectric.buildActivity(PrivateChatActivity.class).setup().get();
        AdvancedWebView web = activity.findViewById(R.id.webview_chat);
        // Calls the web view client's page-start hook directly, as the web view would when
        // navigation begins.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://t.me/notes_chat", null);

        Intent tab = Ui.started(activity);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://t.me/notes_chat", tab.getDataString());
        // After the view intent comes a second one that restarts this chat activity, while the
        // current one finishes.
        assertEquals(PrivateChatActivity.class.getName(), Ui.started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
