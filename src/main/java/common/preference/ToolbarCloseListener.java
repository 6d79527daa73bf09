package common.preference;

import android.view.View;

/** The toolbar's close button while a sub-screen dialog is open: it closes that dialog. */
public class ToolbarCloseListener implements View.OnClickListener {

    private final ToolbarDialogState mState;

    public ToolbarCloseListener(ToolbarDialogState state) {
        mState = state;
    }

    @Override
    public void onClick(View view) {
        // A click while no dialog is open does nothing.
        if (mState.dialog != null) {
            mState.dialog.dismiss();
        }
    }
}
