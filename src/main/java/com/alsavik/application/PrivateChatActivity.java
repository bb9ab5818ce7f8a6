/*
 * Full-screen activity that shows a chat page in an AdvancedWebView, loading chatUrl with an
 * identifier built from device values appended. It needs READ_PHONE_STATE first. When the
 * permission is already granted, onCreate loads the page at once. Otherwise it requests the
 * permission, loads in onRequestPermissionsResult on a grant and finishes on a denial. A layout
 * listener lifts the web view above the soft keyboard, and onPageStarted hands pages on one host
 * to a Custom Tab.
 */
package com.alsavik.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import im.delight.android.webview.AdvancedWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PrivateChatActivity extends AppCompatActivity implements AdvancedWebView.Listener {

    String deviceId;
    AdvancedWebView webView;
    AppCompatImageButton closeButton;
    RelativeLayout webViewLayout;
    String host;
    /**
     * Base address; the identifier from getDeviceId is appended as the uid value.
     */
    String chatUrl = "https://chat.example/chat2/app.php?uid=";

    private static final String[] requiredPermissions = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Divides by screen density and truncates: at density 2.75, 100 px gives 36 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) (px / displayMetrics.density);
        return dp;
    }

    /**
     * The listener is set before loading so the first page's callbacks reach this activity.
     */
    private void loadChat(String url) {

        webView.setListener(this, this);
        webView.loadUrl(url);
    }

    /**
     * Builds a UUID whose high 64 bits are the hash of the Android ID. Its low 64 bits combine the
     * hash of the device id, shifted up 32 bits, with the hash of the SIM serial. The result
     * string is never null.
     */
    @SuppressLint("MissingPermission")
    public String getDeviceId(Context context) {

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // Prefixing "" turns a null result into the text "null", so hashCode never hits a null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();

        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        Log.d("Device Id", deviceId);

        return deviceId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lifts StrictMode penalties for disk and network work on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.chat_activity);

        closeButton = (AppCompatImageButton) this.findViewById(R.id.close_chat);
        webViewLayout = (RelativeLayout) this.findViewById(R.id.webview_layout);
        webView = (AdvancedWebView) this.findViewById(R.id.webview_chat);

        // Without the permission no page loads here; loading then happens in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            requestPhoneStatePermission();

        }
        else{
            deviceId = getDeviceId(this);

            if(deviceId!=null){
                loadChat(chatUrl + deviceId);
            }
        }

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs on every layout pass. Keyboard height is the root view height minus the bottom of
        // the visible frame.
        webViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                webViewLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = webViewLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                // With a 2000 px root, a visible bottom of 1200 gives 800 > 300, so the bottom
                // margin becomes 800 plus chat_keyboard_margin; a bottom of 1950 gives 50 and the
                // margin resets to 0.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    params.setMargins(0, 0, 0, keypadHeight + (int) getResources().getDimension(R.dimen.chat_keyboard_margin));
                    webView.setLayoutParams(params);


                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    webView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * host first holds the full URL; extractHost replaces it with the host part. If the URL is
     * malformed, the exception is printed and the comparison below runs against the whole URL.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {

        // Flushes WebView cookies to storage at page start and again at page finish.
        CookieSyncManager.getInstance().sync();

        this.host = url;

        try {

            extractHost(this.host);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Matches the exact host or any subdomain. It starts a fresh instance of this activity,
        // finishes the current one, then opens the URL in a Custom Tab.
        if (this.host.equals("t.me") || this.host.endsWith(".t.me")) {

            Intent intent = new Intent(this, PrivateChatActivity.class);
            startActivity(intent);
            finish();

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.build().launchUrl(this, Uri.parse(url));
        }
    }

    @Override
    public void onPageFinished(String url) {

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Left empty: external page requests, downloads and page errors get no handling here.
     */
    @Override
    public void onExternalPageRequest(String url) {}

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {}

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {}

    public void extractHost(String url) throws MalformedURLException {

        URL aURL = new URL(url);
        this.host = aURL.getHost();
    }

    /**
     * Requests only the permissions still missing, with request code 101, which
     * onRequestPermissionsResult checks.
     */
    protected void requestPhoneStatePermission() {

        final List<String> missingPermissions = new ArrayList<String>();
        for (final String permission : requiredPermissions) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, 101);
        } else {
            // When nothing is missing, the callback is invoked directly with all-granted results,
            // so loading takes the same path as after a real grant.
            final int[] grantResults = new int[requiredPermissions.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(101, requiredPermissions, grantResults);
        }
    }

    /**
     * Handles only request code 101. An empty result array, as when the request is cancelled,
     * skips the loop and neither loads nor finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 101) {

            // Walks results from last to first; the first denial met shows a toast and finishes. A
            // granted entry loads the chat when the first result is granted, once per entry, so
            // one load with the single required permission.
            for (int i = permissions.length - 1; i >= 0; --i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied (this can also be the result of User Policy Settings)
                    Toast.makeText(this, "Required permission '" + permissions[i] + "' not granted, exiting", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // All permissions granted - initialize the app
                else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    deviceId = getDeviceId(this);

                    Log.d("Device Id", deviceId);

                    if(deviceId!=null){
                        loadChat(chatUrl + deviceId);
                    }
                }
            }
        }
    }
}
