package common.preference;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The toolbar and drawer state saved while a sub-screen dialog is open, so it can be put back when
 * the dialog closes. {@code drawerLayout} may be null.
 */
public class ToolbarDialogState {
    public Toolbar toolbar;
    public Drawable savedNavigationIcon;
    public CharSequence savedTitle;
    public View.OnClickListener savedNavigationClickListener;
    public DrawerLayout drawerLayout;
    /**
     * Each drawer edge has its own lock mode. They only matter when drawerLayout is not null.
     */
    public int savedLeftLockMode;
    public int savedRightLockMode;
    /** The open sub-screen dialog. */
    public Dialog dialog;
}
