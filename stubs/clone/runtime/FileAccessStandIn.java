package clone.runtime;

import android.content.Context;

import androidx.annotation.Nullable;

import app.base.core.monitor.FileAccessService;

import java.util.Map;

/**
 * Stand-in for the clone side of {@link FileAccessService}: answers from the clone's file-access
 * log in {@link CloneRuntime}.
 */
public class FileAccessStandIn extends FileAccessService.Stub {
    private final Context context;
    private final String packageName;

    public FileAccessStandIn(Context context, String packageName) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
    }

    @Nullable
    @Override
    public Map<Long, String> getEntriesSince(long sinceMillis) {
        return CloneRuntime.get(context, packageName).getFileAccessEntriesSince(sinceMillis);
    }
}
