package app.core.main.fragment;

import android.app.Dialog;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import common.preference.ToolbarDialogState;

/** The toolbar state of a settings sub-screen opened as a dialog from a fragment. */
public class PreferenceScreenToolbarState extends ToolbarDialogState {

    /** The fragment whose sub-screen is open. */
    public final Fragment fragment;

    /**
     * Only the toolbar and drawer layout may be null, so users of these inherited fields must
     * check them.
     */
    public PreferenceScreenToolbarState(Fragment fragment, @Nullable Toolbar toolbar,
                                        @Nullable DrawerLayout drawerLayout, Dialog dialog) {
        this.fragment = fragment;
        this.toolbar = toolbar;
        this.drawerLayout = drawerLayout;
        this.dialog = dialog;
    }
}
