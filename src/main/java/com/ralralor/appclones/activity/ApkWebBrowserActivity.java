/*
 * Hosts an in-app browser whose start page and search are chosen by the "mode" and "search_query"
 * intent extras, and hands a chosen APK URL back to the caller. Three paths lead to startDownload:
 * a link whose path ends in ".apk", a download event with the package-archive MIME type, and, in
 * "apkpure" and "web" modes, a background probe of each followed link's Content-Type. The WebView
 * history is stored per mode in a static map whenever the activity finishes or the back button
 * leaves it. That history is restored on the next open in the same mode when no search query is
 * given. The back and forward buttons are enabled or dimmed from the WebView's own history after
 * each navigation.
 */
package com.ralralor.appclones.activity;

import app.core.main.ui.ThemeHelper;
import app.base.core.util.Logger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralralor.appclones.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ApkWebBrowserActivity extends AppCompatActivity {
    public static final String TAG = ApkWebBrowserActivity.class.getSimpleName();
    /**
     * Keyed by mode and static, so it outlives each activity instance; a missing mode is stored
     * under the null key, which HashMap allows.
     */
    public static Map<String,Bundle> savedStates = new HashMap<>();

    /**
     * Starts false; the download listener flips it on the first event, and
     * shouldOverrideUrlLoading sets it in "apkpure" and "web" modes so later download events are
     * acted on at once.
     */
    public boolean allowDownload;
    /**
     * Read from the intent in onCreate; it picks the start page, is the key into savedStates, and
     * decides whether followed links are probed.
     */
    public String mode;
    public WebView webView;

    /**
     * Static accessor used by the anonymous WebViewClient to reach the outer instance's view.
     */
    public static WebView getWebView(ApkWebBrowserActivity apkWebBrowserActivity) {
        return apkWebBrowserActivity.webView;
    }

    /**
     * Static wrapper used by the WebViewClient and by the probe thread's UI-thread post.
     */
    public static void delegateDownload(final ApkWebBrowserActivity apkWebBrowserActivity, final String url) {
        apkWebBrowserActivity.startDownload(url);
    }

    @Override
    public void finish() {
        // Saving here means every close that goes through finish records history: the close menu
        // item, startDownload, an unknown mode and a failed layout. In the layout case webView is
        // still null, and the error is only logged inside saveWebViewState.
        saveWebViewState();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        try {
            // Back walks the page history first; only when there is no earlier page is the state
            // saved and the activity allowed to close.
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
            else {
                this.saveWebViewState();
                super.onBackPressed();
            }
        }
        catch (Exception ex) {}
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        // A layout failure is logged, shown through the MainActivity instance when one exists, and
        // closes the activity before any view lookups run.
        try {
            this.setContentView(R.layout.activity_apk_web_browser);
        }
        catch (Exception ex) {
            Logger.error(ApkWebBrowserActivity.TAG, ex);
            final MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                ThemeHelper.showError(mainActivity, "Failed to initialize web view.", ex);
            }
            this.finish();
            return;
        }
        final View backButton = this.findViewById(R.id.back);
        final View forwardButton = this.findViewById(R.id.forward);
        final View refreshButton = this.findViewById(R.id.refresh);
        this.webView = this.findViewById(R.id.web_view);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Logger.debug(ApkWebBrowserActivity.TAG, "onDownloadStart; mAllowDownload: " + this.allowDownload + ", url: " + url);
            // The first download event is ignored; it only enables the following ones.
            if (!this.allowDownload) {
                this.allowDownload = true;
                return;
            }
            // Downloads of any other MIME type are dropped without a message.
            if ("application/vnd.android.package-archive".equals(mimeType)) {
                this.startDownload(url);
            }
        });
        final Intent intent = this.getIntent();
        this.mode = intent.getStringExtra("mode");
        final String searchQuery = intent.getStringExtra("search_query");
        final WebViewClient client = new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(final WebView webView, final String url, final boolean isReload) {
                // Runs after each history change, so the buttons follow the current page: enabled
                // at full alpha when a move is possible, disabled at half alpha otherwise.
                final boolean canGoBack = getWebView(ApkWebBrowserActivity.this).canGoBack();
                final boolean canGoForward = getWebView(ApkWebBrowserActivity.this).canGoForward();
                backButton.setEnabled(canGoBack);
                backButton.setAlpha((float)(canGoBack ? 1 : 0.5));
                forwardButton.setEnabled(canGoForward);
                forwardButton.setAlpha((float)(canGoForward ? 1 : 0.5));
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                try {
                    // getPath leaves out the query, so a link to "/files/app.apk?v=2" has the path
                    // "/files/app.apk". That path matches, and returning true stops the WebView
                    // from loading it.
                    final String path = Uri.parse(url).getPath();
                    if (path != null && path.endsWith(".apk")) {
                        delegateDownload(ApkWebBrowserActivity.this, url);
                        return true;
                    }
                    // Modes other than "apkpure" and "web", such as "apkmirror", get default
                    // handling with no probe.
                    if (!"apkpure".equals(ApkWebBrowserActivity.this.mode) && !"web".equals(ApkWebBrowserActivity.this.mode)) {
                        return super.shouldOverrideUrlLoading(webView, url);
                    }
                    Logger.debug(ApkWebBrowserActivity.TAG, "shouldOverrideUrlLoading; url: " + url);
                    ApkWebBrowserActivity.this.allowDownload = true;
                    // Check the content type in the background and start the download for APK responses.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The probe runs for every followed link in these modes, follows
                                // redirects and compares the header exactly. A value with
                                // parameters, such as a trailing "; charset=...", does not match.
                                final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(url).openConnection();
                                try {
                                    httpURLConnection.setInstanceFollowRedirects(true);
                                    httpURLConnection.connect();
                                    final String contentType = httpURLConnection.getHeaderField("Content-Type");
                                    Logger.debug(ApkWebBrowserActivity.TAG, "run; mimeType: " + contentType);
                                    if ("application/vnd.android.package-archive".equals(contentType)) {
                                        // Posted to the UI thread because startDownload calls
                                        // setResult and finish.
                                        ApkWebBrowserActivity.this.runOnUiThread(() -> delegateDownload(ApkWebBrowserActivity.this, url));
                                    }
                                }
                                finally {
                                    httpURLConnection.disconnect();
                                }
                            }
                            catch (Exception ex) {
                                Logger.error(ApkWebBrowserActivity.TAG, ex);
                            }
                        }
                    }.start();
                }
                catch (Exception ex) {
                    Logger.error(ApkWebBrowserActivity.TAG, ex);
                }
                // The page still loads in the WebView while the probe runs; a later APK match
                // closes the browser from the probe.
                return super.shouldOverrideUrlLoading(webView, url);
            }
        };
        this.webView.setWebViewClient(client);
        // A saved state is used only when no search query is given; a non-blank query always loads
        // a fresh search page. Restoring skips the start-page load below.
        if (ApkWebBrowserActivity.savedStates.containsKey(this.mode) && StringUtils.isBlank(searchQuery)) {
            try {
                this.webView.restoreState(ApkWebBrowserActivity.savedStates.get(this.mode));
            }
            catch (Exception ex) {
                Logger.error(TAG, ex);
            }
        }
        else if ("apkmirror".equals(this.mode)) {
            if (!StringUtils.isBlank(searchQuery)) {
                try {
                    // The query is form-encoded in UTF-8, so "file manager" becomes "file+manager"
                    // in the URL.
                    this.webView.loadUrl("https://www.apkmirror.com/?post_type=app_release&searchtype=apk&s=" + URLEncoder.encode(searchQuery, "UTF-8"));
                }
                catch (UnsupportedEncodingException cause) {
                    // UTF-8 is a charset every Java platform must support, so this wrap only
                    // satisfies the checked exception.
                    throw new RuntimeException(cause);
                }
            }
            else {
                this.webView.loadUrl("https://www.apkmirror.com/");
            }
        }
        else if ("apkpure".equals(this.mode)) {
            if (!StringUtils.isBlank(searchQuery)) {
                try {
                    this.webView.loadUrl("https://apkpure.com/search?q=" + URLEncoder.encode(searchQuery, "UTF-8"));
                }
                catch (UnsupportedEncodingException cause) {
                    throw new RuntimeException(cause);
                }
            }
            else {
                this.webView.loadUrl("https://apkpure.com/");
            }
        }
        else if ("web".equals(this.mode)) {
            if (!StringUtils.isBlank(searchQuery)) {
                try {
                    this.webView.loadUrl("https://www.google.com/search?q=" + URLEncoder.encode(searchQuery, "UTF-8"));
                }
                catch (UnsupportedEncodingException cause) {
                    throw new RuntimeException(cause);
                }
            }
            else {
                this.webView.loadUrl("https://www.google.com/");
            }
        }
        else {
            // An unknown or missing mode closes the activity, but onCreate does not return here.
            // The toolbar and buttons below are still wired up, and finish stores a state under
            // that mode.
            Logger.debug(ApkWebBrowserActivity.TAG, "onCreate; unknown mode: " + this.mode);
            this.finish();
        }
        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.getMenuInflater().inflate(R.menu.menu_apk_web_browser, toolbar.getMenu());
        // Only the close item is handled; closing goes through finish, which saves the history.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.close) {
                this.finish();
                return true;
            }
            else {
                return false;
            }
        });
        // The buttons act on the WebView directly; whether they are enabled comes from
        // doUpdateVisitedHistory.
        backButton.setOnClickListener(view -> this.webView.goBack());
        forwardButton.setOnClickListener(view -> this.webView.goForward());
        refreshButton.setOnClickListener(view -> this.webView.reload());
    }

    public final void saveWebViewState() {
        try {
            // A new Bundle replaces any earlier entry for the same mode, so only the latest
            // history per mode is kept; failures are logged, not thrown.
            final Bundle outState = new Bundle();
            this.webView.saveState(outState);
            ApkWebBrowserActivity.savedStates.put(this.mode, outState);
        }
        catch (Exception ex) {
            Logger.error(ApkWebBrowserActivity.TAG, ex);
        }
    }

    /**
     * The chosen URL goes back to the caller as the result data with RESULT_OK, and the
     * browser closes; finish also stores the web view state.
     */
    public final void startDownload(final String url) {
        Logger.debug(ApkWebBrowserActivity.TAG, "startDownload; url: " + url);
        try {
            final Intent intent = new Intent();
            // The URL is passed unchanged as the result Intent's data URI.
            intent.setData(Uri.parse(url));
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
        catch (Exception ex) {
            Logger.error(ApkWebBrowserActivity.TAG, ex);
        }
    }
}
