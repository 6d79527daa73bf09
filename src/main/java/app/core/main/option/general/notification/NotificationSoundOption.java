/*
 * Handles the notificationSound setting. Choosing CUSTOM opens a system audio picker instead of
 * applying the value at once, and CUSTOM is stored only after the picked file has been copied into
 * the NOTIFICATION_SOUND asset. Any other choice deletes that asset and is accepted straight away.
 */
package app.core.main.option.general.notification;

import android.content.Intent;

import app.core.common.settings.AssetProvider;
import app.core.main.option.api.Option;

import com.ralralor.appclones.CloneSettings;
import com.ralralor.appclones.R;

/**
 * Notification sound: CloneSettings.notificationSound. Choosing CUSTOM asks for a sound file,
 * stored as the NOTIFICATION_SOUND asset.
 */
public class NotificationSoundOption extends Option {
    /**
     * Request code sent with the picker launch, so the picker's result can be told apart from
     * other activity results.
     */
    public static final int REQUEST_CODE = 14;

    public NotificationSoundOption() {
        super(R.string.pref_notification_sound, PREMIUM | RUNTIME, "notificationSound");
    }

    @Override
    protected boolean onRowChange(String path, Object value) {
        if (value == CloneSettings.NotificationSound.CUSTOM) {
            // chosen by the picked sound
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, REQUEST_CODE);
            // Returning false leaves CUSTOM unapplied for now; onActivityResult sets it once the
            // file has been stored.
            return false;
        }
        // Any value other than CUSTOM drops the custom file, so no stale sound asset is left
        // behind.
        deleteAsset(AssetProvider.AssetType.NOTIFICATION_SOUND);
        return true;
    }

    /** The picked sound (result OK only). */
    public void onActivityResult(Intent data) {
        // If the copy fails, the setting keeps its earlier value and onChanged is not called.
        if (copyToAsset(data, AssetProvider.AssetType.NOTIFICATION_SOUND)) {
            setValue(fieldName, CloneSettings.NotificationSound.CUSTOM);
            onChanged();
        }
    }
}
