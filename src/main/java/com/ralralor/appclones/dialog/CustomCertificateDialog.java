/*
 * Lets the user pick and check a custom signing key store before it is saved. The constructor
 * copies the KeyStoreInfo values into an observable Data object bound to the layout. It also wires
 * a license-gated button that loads a key store file as Base64, and a button that clears the
 * entries. After show(), each change to the file, passwords or alias schedules a debounced check
 * that signs a dummy zip entry on a worker thread. setValid then flags the failing field and
 * enables OK only on success or when no key store data is set. OK writes Data back into
 * KeyStoreInfo; Cancel leaves it untouched.
 */
package com.ralralor.appclones.dialog;

import app.shared.core.billing.Licensing;
import base.app.common.licensing.features.HugeDonationLicense;
import app.base.core.util.Logger;
import app.core.main.util.FileChooser;
import app.base.core.activity.ResultListenerHost;
import base.app.common.databinding.CustomCertificateDialogBinding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;

import com.ralralor.appclones.R;
import com.ralralor.appclones.keystore.KeyStoreInfo;

import helpers.ViewUtils;
import helpers.TempDirHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import kellinwood.security.zipsigner.ZipSigner;
import kellinwood.zipio.ZioEntry;
import kellinwood.zipio.ZipOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class CustomCertificateDialog extends AlertDialog.Builder {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the dialog; it is used
     * both to debounce validation and to move OK-button updates back to that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Stays null until show() assigns it.
     */
    public Button okButton;
    /**
     * Holds the values being edited; KeyStoreInfo is only changed when OK is pressed.
     */
    public final Data data = new Data();

    public CustomCertificateDialog(Activity activity, KeyStoreInfo keyStoreInfo) {
        super(activity);

        data.storeType.set(keyStoreInfo.getStoreType());
        data.dataBase64.set(keyStoreInfo.getDataBase64());
        data.storePassword.set(keyStoreInfo.getStorePassword());
        data.alias.set(keyStoreInfo.getAlias());
        data.keyPassword.set(keyStoreInfo.getKeyPassword());

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        CustomCertificateDialogBinding contentBinding = DataBindingUtil.inflate(layoutInflater, R.layout.dialog_custom_certificate, null, false);
        contentBinding.setData(data);

        setTitle(R.string.custom_certificate);

        View dialogView = contentBinding.getRoot();
        List<Button> buttons = ViewUtils.findViewsByType(dialogView, Button.class);
        buttons.get(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the HugeDonationLicense unlocked, only the donation error flag is raised
                // and no file chooser opens.
                if (!Licensing.getInstance(activity).isUnlocked(HugeDonationLicense.class, false)) {
                    data.donationHugeRequiredError.set(true);
                    return;
                }

                // The offered extensions follow the current store type: JKS gives jks and
                // keystore, BKS gives bks and keystore, and any other type gives p12 and pfx.
                final String[] mimeTypes;
                if (data.storeType.get() == KeyStoreInfo.StoreType.JKS) {
                    mimeTypes = new String[]{"jks", "keystore"};
                } else if (data.storeType.get() == KeyStoreInfo.StoreType.BKS) {
                    mimeTypes = new String[]{"bks", "keystore"};
                } else {
                    mimeTypes = new String[]{"p12", "pfx"};
                }

                ((ResultListenerHost) activity).addActivityResultListener(new PreferenceManager.OnActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        ((ResultListenerHost) activity).removeActivityResultListener(this);
                        // 2612 is the same request code passed to FileChooser.openFile below;
                        // returning true marks the result as handled by this listener.
                        if (requestCode == 2612) {
                            if (resultCode == Activity.RESULT_OK) {
                                try (InputStream in = FileChooser.openInputStream(getContext(), data)) {
                                    byte[] bytes = IOUtils.toByteArray(in);
                                    // NO_WRAP keeps the Base64 on one line and matches the flag
                                    // used to decode it in validateInBackground.
                                    String dataBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                                    // Inside this method `data` is the Intent parameter, so the
                                    // dialog's Data is reached through
                                    // CustomCertificateDialog.this; setting it fires the property
                                    // callback and so a new validation.
                                    CustomCertificateDialog.this.data.dataBase64.set(dataBase64);
                                } catch (Exception e) {
                                    // On a read failure the error is only logged and dataBase64
                                    // keeps its previous value.
                                    Logger.error(getLogTag(), e);
                                }
                            }
                            return true;
                        }
                        return false;
                    }
                });
                FileChooser.openFile(activity, 2612, R.string.choose_key_store_file, mimeTypes);
            }
        });
        // Clears the file and credentials but keeps storeType; with dataBase64 null, the next
        // validation reports valid.
        buttons.get(4).setOnClickListener(v -> {
            data.dataBase64.set(null);
            data.storePassword.set(null);
            data.alias.set(null);
            data.keyPassword.set(null);
        });
        setView(dialogView);
        setNegativeButton(android.R.string.cancel, null);
        // storeType is copied back too, although it is not one of the observed fields.
        setPositiveButton(android.R.string.ok, (dialog, which) -> {
            keyStoreInfo.setStoreType(data.storeType.get());
            keyStoreInfo.setDataBase64(data.dataBase64.get());
            keyStoreInfo.setStorePassword(data.storePassword.get());
            keyStoreInfo.setAlias(data.alias.get());
            keyStoreInfo.setKeyPassword(data.keyPassword.get());
        });
    }

    @Override
    public AlertDialog show() {
        AlertDialog alertDialog = super.show();
        okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled and is enabled only through setValid, which first runs after one of
        // the four observed fields changes.
        okButton.setEnabled(false);

        Observable.OnPropertyChangedCallback callback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int propertyId) {
                // Dropping pending posts and waiting 50 ms turns a burst of changes into one
                // validation, e.g. the clear button setting four fields in a row.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> validateInBackground(), 50);
            }
        };
        data.dataBase64.addOnPropertyChangedCallback(callback);
        data.storePassword.addOnPropertyChangedCallback(callback);
        data.alias.addOnPropertyChangedCallback(callback);
        data.keyPassword.addOnPropertyChangedCallback(callback);
        return alertDialog;
    }

    public void validateInBackground() {
        new Thread() {
            @Override
            public void run() {
                // The fields are read once here on the worker thread; edits made meanwhile
                // schedule another run.
                final String dataBase64 = data.dataBase64.get();
                // No key store data counts as valid and raises no error flag.
                if (dataBase64 == null) {
                    setValid(true, null);
                    return;
                }

                KeyStoreInfo.StoreType storeType = data.storeType.get();
                String storePassword = data.storePassword.get();
                String alias = data.alias.get();
                String keyPassword = data.keyPassword.get();

                // Signs a dummy entry to check that the key store and its credentials are usable
                try {
                    // Nested try/finally blocks delete each temp file even if a later step throws;
                    // the input file is created first and deleted last.
                    File inputFile = TempDirHolder.createTempFile("test", ".tmp");
                    try {
                        File outputFile = TempDirHolder.createTempFile("out", ".tmp");
                        try {

                            Map<String, ZioEntry> outputEntries = new HashMap<>();
                            String inputPath = inputFile.getPath();
                            // The only entry signed is "test", built from the empty input temp
                            // file; the signed output is deleted unread.
                            outputEntries.put("test", new ZioEntry("test", inputPath));
                            TreeMap manifestAttributes = new TreeMap<>();
                            ZipSigner zipSigner = new ZipSigner(manifestAttributes);
                            Context context = getContext();
                            byte[] dataBytes = Base64.decode(dataBase64, Base64.NO_WRAP);
                            InputStream inputStream = new ByteArrayInputStream(dataBytes);
                            String storeTypeString = storeType.toString();
                            // Empty strings become null before they reach signZip.
                            char[] storePasswordChars = TextUtils.isEmpty(storePassword) ? null : storePassword.toCharArray();
                            String aliasArg = TextUtils.isEmpty(alias) ? null : alias;
                            char[] keyPasswordChars = TextUtils.isEmpty(keyPassword) ? null : keyPassword.toCharArray();
                            ZipOutput zipOutput = new ZipOutput(outputFile);
                            zipSigner.signZip(context, inputStream, storeTypeString, storePasswordChars, aliasArg, keyPasswordChars, null, outputEntries, zipOutput);
                            setValid(true, null);
                        } finally {
                            FileUtils.deleteQuietly(outputFile);
                        }
                    } finally {
                        FileUtils.deleteQuietly(inputFile);
                    }

                } catch (IOException e) {
                    // Each failure type is mapped to one field flag. Here an IOException flags the
                    // key password for JKS and the store password for other types; storeType is
                    // read again from data rather than the snapshot.
                    if (data.storeType.get() == KeyStoreInfo.StoreType.JKS) {
                        setValid(false, "keyPasswordError");
                    } else {
                        setValid(false, "storePasswordError");
                    }
                } catch (IllegalArgumentException | NoSuchElementException e) {
                    // Either of these exceptions is treated as a bad alias.
                    setValid(false, "aliasError");
                } catch (UnrecoverableKeyException e) {
                    setValid(false, "keyPasswordError");
                } catch (NullPointerException e) {
                    // An empty alias is blamed first, then the store password for PKCS12,
                    // otherwise the key password.
                    if (TextUtils.isEmpty(data.alias.get())) {
                        setValid(false, "aliasError");
                    } else if (data.storeType.get() == KeyStoreInfo.StoreType.PKCS12) {
                        setValid(false, "storePasswordError");
                    } else {
                        setValid(false, "keyPasswordError");
                    }
                } catch (Exception e) {
                    // Any other failure is logged and disables OK without flagging a field.
                    Logger.error("com.ralralor.appclones.dialog.CustomCertificateDialog", e);
                    setValid(false, null);
                }
            }
        }.start();
    }

    public final void setValid(boolean valid, String errorFieldName) {
        Logger.debug(getLogTag(), "setValid; valid: " + valid + ", errorFieldName: " + errorFieldName);
        // All three flags are cleared first, so each result leaves at most one set.
        data.storePasswordError.set(false);
        data.aliasError.set(false);
        data.keyPasswordError.set(false);
        if (errorFieldName != null) {
            // The error flag is looked up by its field name in Data
            try {
                // errorFieldName must match a public field of Data, e.g. "aliasError" resolves to
                // Data.aliasError; a failed lookup is logged and no flag is set.
                Field errorField = Data.class.getField(errorFieldName);
                ObservableBoolean errorBoolean = (ObservableBoolean) errorField.get(data);
                errorBoolean.set(true);
            } catch (Exception e) {
                Logger.error(getLogTag(), e);
            }
        }
        // setValid runs on the worker thread, so the button change is posted to the handler's
        // thread; exceptions there are ignored.
        handler.post(() -> {
            try {
                okButton.setEnabled(valid);
            } catch (Exception e) {
            }
        });
    }

    @Keep
    public static class Data {
        public final ObservableField<KeyStoreInfo.StoreType> storeType = new ObservableField<>();
        public final ObservableField<String> dataBase64 = new ObservableField<>();
        public final ObservableField<String> storePassword = new ObservableField<>();
        public final ObservableField<String> alias = new ObservableField<>();
        public final ObservableField<String> keyPassword = new ObservableField<>();
        public final ObservableBoolean donationHugeRequiredError = new ObservableBoolean();
        public final ObservableBoolean storePasswordError = new ObservableBoolean();
        public final ObservableBoolean aliasError = new ObservableBoolean();
        public final ObservableBoolean keyPasswordError = new ObservableBoolean();

        /**
         * The type only changes when donationCheckPassed is true; the file and credentials are
         * then cleared so they are not carried over to the new type.
         */
        public void setStoreType(boolean donationCheckPassed, KeyStoreInfo.StoreType storeType) {
            if (donationCheckPassed) {
                this.storeType.set(storeType);
                dataBase64.set(null);
                storePassword.set(null);
                alias.set(null);
                keyPassword.set(null);
            }
        }
    }

    public static String getLogTag() {
        return "CustomCertificateDialog";
    }
}
