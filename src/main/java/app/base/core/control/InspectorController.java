package app.base.core.control;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.base.core.service.DataSource;
import app.base.core.service.CloneServiceConnection;

import com.ralralor.appclones.activity.LayoutInspectorActivity;

import java.util.Locale;

/**
 * Connects the layout inspector to the clone: once bound it hands the activity its
 * {@code dataSource} and loads the view tree. It also puts the search field on the toolbar; a
 * search opens the views whose class, id or text contain the query.
 */
public class InspectorController extends CloneServiceConnection {
    public final LayoutInspectorActivity activity;

    public InspectorController(Context context, LayoutInspectorActivity activity, String packageName, int serviceId) {
        super(context, activity, packageName, serviceId);
        this.activity = activity;
        // The search field goes on the toolbar at construction, before the service is bound.
        addSearchView();
    }

    private void addSearchView() {
        SearchView searchView = new SearchView(activity);
        searchView.setQueryHint(activity.getString(android.R.string.search_go));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                // Clearing focus after a submit closes the keyboard. The query stays in the field.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The search runs on every keystroke, not only on submit.
                search(newText);
                return true;
            }
        });

        Toolbar toolbar = activity.getToolbar();
        toolbar.addView(searchView, new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /**
     * The activity compares searchText against lowercased fields, so it is stored lowercased.
     * A cleared search only redraws: the views the search opened stay open.
     */
    private void search(String query) {
        // Locale.ENGLISH keeps lowercasing independent of the device language. A Turkish locale,
        // for example, turns "I" into a dotless "ı", which would stop matching.
        activity.searchText = query == null ? "" : query.toLowerCase(Locale.ENGLISH);
        if (activity.treeAdapter == null) {
            // Nothing loaded yet; the load shows the tree as it is.
            return;
        }
        // A query of only spaces counts as cleared.
        if (TextUtils.isEmpty(activity.searchText.trim())) {
            activity.treeAdapter.refresh(activity.nodes);
        } else {
            // A non-empty query rebuilds the tree so the matching views are opened.
            LayoutInspectorActivity.refreshTree(activity);
        }
    }

    @Override
    protected String getServiceInterface() {
        return DataSource.Stub.DESCRIPTOR;
    }

    @Override
    protected void onConnected(IBinder binder) {
        // dataSource is set first, so the reload has a connection to load through.
        activity.dataSource = DataSource.Stub.asInterface(binder);
        activity.reload();
    }

    @Override
    protected void onDisconnected() {
        // After a disconnect the activity sees null instead of a binder that is gone.
        activity.dataSource = null;
    }
}
