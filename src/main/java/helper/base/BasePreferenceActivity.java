package helper.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

/**
 * A framework PreferenceActivity with an AppCompat Toolbar as its action bar (through an
 * AppCompatDelegate; the activity's theme must be an AppCompat theme). The content is put below
 * the Toolbar; "up" finishes the activity.
 * <p>
 * The options menu is the menu resource named after the class: "menu_" + the simple name in
 * snake case, without a trailing "Activity" (for example menu_manage_blocked_hosts for
 * ManageBlockedHostsActivity), when it exists. Its clicks go to
 * {@link #onMenuItemSelected(MenuItem)}, then {@link #handleMenuItem(MenuItem)}.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate mDelegate;
    private Toolbar mToolbar;
    private FrameLayout mContentParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is set up before super.onCreate, so AppCompat's view factory is installed
        // before any layout is inflated.
        AppCompatDelegate delegate = getDelegate();
        delegate.installViewFactory();
        // The Toolbar is the action bar, so the window gets none of its own.
        delegate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Created lazily because onCreate, getMenuInflater and the other overrides may ask for it in
     * any order. No AppCompatCallback is passed.
     */
    public AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }

    /** The Toolbar that serves as the action bar (there once onCreate has set the content). */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        // The delegate's inflater inflates menus in the action bar's themed context.
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflating against a throwaway parent without attaching keeps the layout params from the
        // XML root. These are then passed on.
        FrameLayout holder = new FrameLayout(this);
        View content = LayoutInflater.from(this).inflate(layoutResID, holder, false);
        setContentView(content, content.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        // A view given without params fills the content area.
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Puts the content below the Toolbar. The first call builds the Toolbar and hands the whole
     * layout to the delegate with the content already in it, because the content-changed callback
     * (ListActivity's) looks for the list at once.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mContentParent == null) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            mToolbar = new Toolbar(this);
            root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mContentParent = new FrameLayout(this);
            mContentParent.addView(view, params);
            // Height 0 with weight 1 gives the content all the space below the Toolbar.
            root.addView(mContentParent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            // The delegate's setContentView replaces the window content and triggers
            // onContentChanged, so the content is already inside root.
            getDelegate().setContentView(root);
            // Works because the window requested no title of its own in onCreate.
            getDelegate().setSupportActionBar(mToolbar);
            ActionBar actionBar = getDelegate().getSupportActionBar();
            if (actionBar != null) {
                // The resulting "up" arrow arrives as android.R.id.home in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // Later calls keep the Toolbar and swap only the content. onContentChanged is called
            // by hand because the delegate is not involved.
            mContentParent.removeAllViews();
            mContentParent.addView(view, params);
            onContentChanged();
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Added content before any setContentView builds the Toolbar layout first.
        if (mContentParent == null) {
            setContentView(view, params);
        } else {
            mContentParent.addView(view, params);
            onContentChanged();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the Toolbar title in step with setTitle.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Going through the delegate rebuilds the Toolbar's menu.
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuRes = findMenuResource();
        if (menuRes != 0) {
            getMenuInflater().inflate(menuRes, menu);
        }
        // A found menu resource makes this true even when the framework returns false; otherwise
        // the menu would not be displayed.
        return super.onCreateOptionsMenu(menu) || menuRes != 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // handleMenuItem is asked only when onMenuItemSelected returns false. This
        // onMenuItemSelected(MenuItem) is separate from Activity's onMenuItemSelected(int,
        // MenuItem).
        if (onMenuItemSelected(item) || handleMenuItem(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Handles a click on an item of the class's menu; false when not handled. */
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    /** A second hook for menu clicks, asked when {@link #onMenuItemSelected(MenuItem)} declines. */
    public boolean handleMenuItem(MenuItem item) {
        return false;
    }

    private int findMenuResource() {
        String name = getClass().getSimpleName();
        // Underscores go only between a lowercase letter or digit and a capital.
        // "ManageBlockedHostsActivity" gives "manage_blocked_hosts_activity". "URLActivity" gives
        // "urlactivity", whose suffix is not stripped.
        String snake = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        String[] candidates = {"menu_" + snake.replaceAll("_activity$", ""), "menu_" + snake};
        for (String candidate : candidates) {
            // getIdentifier returns 0 when no menu of that name exists; the stripped name is tried
            // first.
            int id = getResources().getIdentifier(candidate, "menu", getPackageName());
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }
}
