package com.ralralor.appclones.activity;

import app.base.core.service.DataSource.Impl.DataSourceImpl;
import app.core.main.ui.ThemeHelper;
import app.base.core.util.Logger;

import com.ralralor.appclones.R;

import java.util.List;
import java.util.Map;

/**
 * Fetches the view hierarchy off the UI thread and hands it to onNodesLoaded. Any failure there,
 * including a null result, is logged and ends in an error toast on the UI thread.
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
            LayoutInspectorActivity.onNodesLoaded(activity, viewNodes);
        } catch (Exception e) {
            Logger.error(LayoutInspectorActivity.logTag, e);
            activity.runOnUiThread(() -> ThemeHelper.showToast(activity, R.string.error, false));
        }
    }
}
