/*
 * Option for the start and stop task names, passing the PREMIUM, RUNTIME and ALL_FIELDS flags to
 * Option; besides its two fields it reports a permission through getPermissions.
 */
package app.core.main.option.general.automation;

import app.core.main.option.api.Option;

import com.ralralor.appclones.R;

import java.util.Collection;
import java.util.Collections;

/**
 * Run automation tasks: CloneSettings.taskerStartTaskName, with taskerStopTaskName.
 */
public class AutomationOption1 extends Option {
    public AutomationOption1() {
        super(R.string.pref_tasker_start_task_name, PREMIUM | RUNTIME | ALL_FIELDS, "taskerStartTaskName");
        addField("taskerStopTaskName", R.string.pref_tasker_stop_task_name);
    }

    @Override
    public Collection<String> getPermissions() {
        // Always a one-element list holding this single permission name.
        return Collections.singletonList("net.dinglisch.android.tasker.PERMISSION_RUN_TASKS");
    }
}
