package com.ralralor.appclones.activity;

import app.base.core.service.DataSource.Impl.DataSourceImpl;
import app.core.main.ui.ThemeHelper;
import app.base.core.util.Logger;

import com.ralralor.appclones.R;

import java.util.List;
import java.util.Map;

/**
 * Fetches the view hierarchy off the UI thread and hands it to onNodesLoaded on the UI thread. Any
 * failure, including a null result, is logged and ends in an error toast on the UI thread.
 */
public class LayoutInspectorActivity$LoadNodesThread extends Thread {
    public final LayoutInspectorActivity activity;

    public LayoutInspectorActivity$LoadNodesThread(LayoutInspectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            List<Map<String, Object>> viewNodes = ((DataSourceImpl) activity.dataSource).getViewHierarchy();
            // The tree is rebuilt on the UI thread, which also draws and searches it.
            activity.runOnUiThread(() -> {
                try {
                    LayoutInspectorActivity.onNodesLoaded(activity, viewNodes);
                } catch (Exception e) {
                    Logger.error(LayoutInspectorActivity.logTag, e);
                    ThemeHelper.showToast(activity, R.string.error, false);
                }
            });
        } catch (Exception e) {
            Logger.error(LayoutInspectorActivity.logTag, e);
            activity.runOnUiThread(() -> ThemeHelper.showToast(activity, R.string.error, false));
        }
    }
}
