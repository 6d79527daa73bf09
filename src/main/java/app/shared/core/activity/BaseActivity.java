package app.shared.core.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralralor.appclones.Config;

import app.base.core.activity.ResultListenerHost;
import app.base.core.util.Logger;
import app.shared.core.billing.Licensing;
import helper.AppGlobals;
import helpers.ToastUtils;
import helpers.LocaleHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the app's activities.
 * <ul>
 * <li>Activity results are passed on to registered listeners ({@link ResultListenerHost}).</li>
 * <li>Purchases are checked on every resume ({@link #checkPurchases}).</li>
 * <li>Tool screens get a toolbar-and-list layout on the first call of {@link #getRecyclerView()}
 * or {@link #getToolbar()}; activities that set their own layout never call them.</li>
 * <li>The options menu is the menu resource named after the class ("menu_" + the class name in
 * snake case, without a trailing "Activity", e.g. menu_layout_inspector for
 * LayoutInspectorActivity), if there is one. Its items go to {@link #onMenuItemSelected(MenuItem)}
 * and then {@link #handleMenuItem(MenuItem)}.</li>
 * </ul>
 */
public class BaseActivity extends AppCompatActivity implements ResultListenerHost {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Insertion order is the order listeners are offered results; adding the same listener twice
     * has no effect.
     */
    private final Set<PreferenceManager.OnActivityResultListener> activityResultListeners = new LinkedHashSet<>();

    private AlertDialog messageDialog;

    private LinearLayout scaffold;
    private Toolbar toolbar;
    private RecyclerView recyclerView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Passes false so every resume does not show an error message.
            checkPurchases(false);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Brings the purchase state up to date; subclasses react to it.
     */
    public void checkPurchases(boolean showErrorMessage) {
        Licensing.getInstance(this).refreshPurchases(showErrorMessage, null);
    }

    /**
     * Gets the newer version of this app that the config announces: the config's direct download
     * link when it has one, otherwise the app's store page.
     */
    public void installUpdate() {
        try {
            String url = Config.CURRENT.directDownloadUrl;
            if (!TextUtils.isEmpty(url)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                AppGlobals.openPlayStore(this, getPackageName());
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
            ToastUtils.showErrorToast("Failed to open the download", e);
        }
    }

    // ---- activity results

    @Override
    public void addActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    public void removeActivityResultListener(PreferenceManager.OnActivityResultListener listener) {
        activityResultListeners.remove(listener);
    }

    /**
     * Offers the result to each registered listener in turn, until one returns true. A copy of
     * the set is walked, because listeners remove themselves while handling a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (PreferenceManager.OnActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
            try {
                // The first listener returning true ends the round; later listeners never see that
                // result.
                if (listener.onActivityResult(requestCode, resultCode, data)) {
                    break;
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }

    // ---- message dialog

    /**
     * Shows a message with an OK button, replacing one shown before through this method.
     *
     * @param cancelable whether back or a touch outside closes it
     */
    public void showMessageDialog(CharSequence message, boolean cancelable) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * True while a dialog shown through {@link #showMessageDialog} is open.
     */
    public boolean isShowingDialog() {
        return messageDialog != null && messageDialog.isShowing();
    }

    @Override
    public void onDestroy() {
        // Dismissed before the window goes away, so a dialog still open does not leak it.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = null;
        super.onDestroy();
    }

    // ---- tool-screen layout

    public RecyclerView getRecyclerView() {
        ensureScaffold();
        return recyclerView;
    }

    public Toolbar getToolbar() {
        ensureScaffold();
        return toolbar;
    }

    /**
     * The vertical layout holding the toolbar and the list, for subclasses that add views to it.
     */
    protected LinearLayout getScaffold() {
        ensureScaffold();
        return scaffold;
    }

    private void ensureScaffold() {
        // Only the first call builds the layout; later calls return the same views. A first call
        // replaces any content view already set.
        if (scaffold != null) {
            return;
        }
        scaffold = new LinearLayout(this);
        scaffold.setOrientation(LinearLayout.VERTICAL);

        // The dark overlay gives a light title and light icons on colorPrimary, while the overflow
        // popup stays light.
        Context toolbarContext = new ContextThemeWrapper(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        toolbar = new Toolbar(toolbarContext);
        toolbar.setPopupTheme(androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setBackgroundColor(themeColor(androidx.appcompat.R.attr.colorPrimary, 0xFF3F51B5));
        TypedValue actionBarSize = new TypedValue();
        int toolbarHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Uses the theme's action bar height, or wrap_content when the theme has none.
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
        }
        scaffold.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight));

        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A height of 0 with weight 1 lets the list fill all space below the toolbar.
        scaffold.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(scaffold);
        try {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The up arrow this enables is answered in onOptionsItemSelected by finish().
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            // The window has its own action bar (a theme with one): the toolbar stays a plain view.
            Logger.error(TAG, e);
        }
    }

    private int themeColor(int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(attr, value, true)) {
            // A nonzero resourceId means the attribute points to a color resource, which is then
            // resolved. Otherwise data holds the color value itself.
            return value.resourceId != 0 ? ContextCompat.getColor(this, value.resourceId) : value.data;
        }
        return fallback;
    }

    // ---- options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        int menuRes = findMenuResource();
        // 0 means no menu resource matched the class name, so super's result stands.
        if (menuRes != 0) {
            getMenuInflater().inflate(menuRes, menu);
            return true;
        }
        return result;
    }

    private int findMenuResource() {
        String name = toSnakeCase(getClass().getSimpleName());
        // Example: LayoutInspectorActivity becomes layout_inspector_activity and then
        // layout_inspector.
        String shortName = name.endsWith("_activity") ? name.substring(0, name.length() - "_activity".length()) : name;
        int id = getResources().getIdentifier("menu_" + shortName, "menu", getPackageName());
        // Falls back to the full name, e.g. menu_layout_inspector_activity, when the short form
        // has no resource.
        if (id == 0 && !shortName.equals(name)) {
            id = getResources().getIdentifier("menu_" + name, "menu", getPackageName());
        }
        return id;
    }

    private static String toSnakeCase(String name) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Every capital starts a new word. Example: "URLActivity" becomes "u_r_l_activity", so
            // the menu would be named menu_u_r_l. Characters that are neither letters nor digits,
            // such as '$' or '_', are dropped.
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(c));
            } else if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Subclass hooks run first, so they can also claim android.R.id.home before the default
        // handling below.
        if (onMenuItemSelected(item) || handleMenuItem(item)) {
            return true;
        }
        // Up only finishes on the tool-screen layout, which is the only place the shown code
        // enables it.
        if (item.getItemId() == android.R.id.home && scaffold != null) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles an item of the options menu; false when not handled (the default).
     */
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Handles an item of the options menu that {@link #onMenuItemSelected} did not; false when
     * not handled (the default).
     */
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }
}
