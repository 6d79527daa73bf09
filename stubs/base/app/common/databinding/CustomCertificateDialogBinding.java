package base.app.common.databinding;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import app.shared.core.billing.Licensing;
import base.app.common.licensing.features.HugeDonationLicense;

import com.ralralor.appclones.R;
import com.ralralor.appclones.dialog.CustomCertificateDialog;
import com.ralralor.appclones.keystore.KeyStoreInfo;

/**
 * Hand-written stand-in for the binding the data-binding compiler would generate for
 * R.layout.dialog_custom_certificate. setData() wires the views to CustomCertificateDialog.Data:
 * the radio buttons choose the store type, the three EditTexts are bound both ways to the
 * passwords and the alias, and the status and error views follow the data. The data may change on
 * a worker thread (validation), so view updates always run on the main thread.
 */
public class CustomCertificateDialogBinding {
    private final View root;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final RadioButton jksButton;
    private final RadioButton bksButton;
    private final RadioButton pkcs12Button;
    private final TextView donationErrorView;
    private final TextView statusView;
    private final EditText storePasswordEdit;
    private final TextView storePasswordErrorView;
    private final EditText aliasEdit;
    private final TextView aliasErrorView;
    private final EditText keyPasswordEdit;
    private final TextView keyPasswordErrorView;

    public CustomCertificateDialogBinding(View root) {
        this.root = root;
        jksButton = root.findViewById(R.id.store_type_jks);
        bksButton = root.findViewById(R.id.store_type_bks);
        pkcs12Button = root.findViewById(R.id.store_type_pkcs12);
        donationErrorView = root.findViewById(R.id.donation_required_error);
        statusView = root.findViewById(R.id.key_store_status);
        storePasswordEdit = root.findViewById(R.id.store_password);
        storePasswordErrorView = root.findViewById(R.id.store_password_error);
        aliasEdit = root.findViewById(R.id.alias);
        aliasErrorView = root.findViewById(R.id.alias_error);
        keyPasswordEdit = root.findViewById(R.id.key_password);
        keyPasswordErrorView = root.findViewById(R.id.key_password_error);
    }

    public View getRoot() {
        return root;
    }

    public void setData(final CustomCertificateDialog.Data data) {
        bindStoreType(data, jksButton, KeyStoreInfo.StoreType.JKS);
        bindStoreType(data, bksButton, KeyStoreInfo.StoreType.BKS);
        bindStoreType(data, pkcs12Button, KeyStoreInfo.StoreType.PKCS12);
        observe(data.storeType, () -> showStoreType(data.storeType.get()));

        observe(data.dataBase64, () -> statusView.setText(data.dataBase64.get() == null
                ? R.string.no_key_store_loaded : R.string.key_store_loaded));

        bindText(storePasswordEdit, data.storePassword);
        bindText(aliasEdit, data.alias);
        bindText(keyPasswordEdit, data.keyPassword);

        bindVisibility(donationErrorView, data.donationHugeRequiredError);
        bindVisibility(storePasswordErrorView, data.storePasswordError);
        bindVisibility(aliasErrorView, data.aliasError);
        bindVisibility(keyPasswordErrorView, data.keyPasswordError);
    }

    /**
     * Choosing another type goes through Data.setStoreType, which refuses the change without the
     * donation licence; the buttons then show the unchanged type again and the licence error
     * appears.
     */
    private void bindStoreType(CustomCertificateDialog.Data data, RadioButton button, KeyStoreInfo.StoreType type) {
        button.setOnClickListener(v -> {
            if (data.storeType.get() != type) {
                boolean donationCheckPassed = Licensing.getInstance(v.getContext())
                        .isUnlocked(HugeDonationLicense.class, false);
                data.setStoreType(donationCheckPassed, type);
                if (!donationCheckPassed) {
                    data.donationHugeRequiredError.set(true);
                }
            }
            // The click has already checked this button; undo that when the type did not change.
            showStoreType(data.storeType.get());
        });
    }

    private void showStoreType(KeyStoreInfo.StoreType type) {
        jksButton.setChecked(type == KeyStoreInfo.StoreType.JKS);
        bksButton.setChecked(type == KeyStoreInfo.StoreType.BKS);
        pkcs12Button.setChecked(type == KeyStoreInfo.StoreType.PKCS12);
    }

    /** Two-way: typing sets the field, and a changed field (e.g. cleared) updates the text. */
    private void bindText(final EditText editText, final ObservableField<String> field) {
        observe(field, () -> {
            String value = field.get();
            if (!TextUtils.equals(editText.getText().toString(), value == null ? "" : value)) {
                editText.setText(value);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                String value = field.get();
                if (!TextUtils.equals(text, value == null ? "" : value)) {
                    field.set(text);
                }
            }
        });
    }

    private void bindVisibility(final View view, final ObservableBoolean flag) {
        observe(flag, () -> view.setVisibility(flag.get() ? View.VISIBLE : View.GONE));
    }

    /** Runs update now and again on the main thread after every change of the observable. */
    private void observe(Observable observable, final Runnable update) {
        update.run();
        observable.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    update.run();
                } else {
                    mainHandler.post(update);
                }
            }
        });
    }
}
