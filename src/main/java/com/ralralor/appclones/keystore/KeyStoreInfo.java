package com.ralralor.appclones.keystore;

import android.text.TextUtils;

/**
 * The custom certificate that clones are signed with: a key store file (Base64, NO_WRAP), its
 * type and the credentials of the key in it.
 */
public class KeyStoreInfo {

    /**
     * Key store types; toString() gives the java.security.KeyStore type name.
     */
    public enum StoreType {
        JKS,
        BKS,
        PKCS12
    }

    /**
     * The setter never stores null. The getter still falls back to JKS in case the field is set
     * some other way.
     */
    private StoreType storeType = StoreType.JKS;
    private String dataBase64;
    private String storePassword;
    private String alias;
    private String keyPassword;

    /**
     * True when no key store is set.
     */
    public boolean isEmpty() {
        // Only the key store data decides emptiness. Passwords and alias may be set while this
        // still reports empty.
        return TextUtils.isEmpty(dataBase64);
    }

    /**
     * Never null; JKS unless set otherwise.
     */
    public StoreType getStoreType() {
        return storeType != null ? storeType : StoreType.JKS;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType != null ? storeType : StoreType.JKS;
    }

    public String getDataBase64() {
        return dataBase64;
    }

    public void setDataBase64(String dataBase64) {
        this.dataBase64 = dataBase64;
    }

    public String getStorePassword() {
        return storePassword;
    }

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }
}
