package kellinwood.security.zipsigner;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import android.util.Base64;

import kellinwood.zipio.ZioEntry;
import kellinwood.zipio.ZipOutput;

/**
 * Stand-in for the zipsigner library (not served). It does the real key-store work with
 * java.security.KeyStore and really signs the entries, in a simplified JAR-signing layout:
 * META-INF/MANIFEST.MF holds each entry's SHA-256 digest, META-INF/CERT.SF the manifest's digest,
 * META-INF/CERT.SIG the private key's signature over CERT.SF and META-INF/CERT.CER the
 * certificate (raw signature and certificate rather than a PKCS#7 block).
 *
 * <p>Problems surface as the exceptions CustomCertificateDialog maps to its fields: a wrong store
 * password (or damaged store) as IOException from KeyStore.load, a missing alias or missing
 * password as NullPointerException, an alias without a private key as IllegalArgumentException,
 * and a wrong key password as UnrecoverableKeyException.
 */
public class ZipSigner {
    private final TreeMap<String, String> manifestAttributes = new TreeMap<>();

    /**
     * @param manifestAttributes extra main attributes for the signed manifest (name to value);
     *                           may be empty
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ZipSigner(TreeMap manifestAttributes) {
        if (manifestAttributes != null) {
            for (Object o : manifestAttributes.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                this.manifestAttributes.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
    }

    /**
     * Loads the key from the key store, writes the entries and the signature files to out and
     * closes it (also on failure).
     *
     * @param storeType          KeyStore type, e.g. "JKS", "PKCS12"
     * @param storePassword      null skips the integrity check where the type allows it (JKS); a
     *                           PKCS12 store is encrypted with it, so there it is required
     * @param keyPassword        null means the same as the store password
     * @param signatureAlgorithm null chooses SHA-256 with the key's algorithm
     */
    public void signZip(Context context, InputStream keyStoreData, String storeType, char[] storePassword,
                        String alias, char[] keyPassword, String signatureAlgorithm,
                        Map<String, ZioEntry> entries, ZipOutput out) throws IOException, GeneralSecurityException {
        try {
            if (alias == null) {
                throw new NullPointerException("alias is null");
            }
            if (storePassword == null && "PKCS12".equalsIgnoreCase(storeType)) {
                throw new NullPointerException("store password is null");
            }

            KeyStore keyStore = KeyStore.getInstance(storeType);
            keyStore.load(keyStoreData, storePassword);

            if (!keyStore.containsAlias(alias) || !keyStore.isKeyEntry(alias)) {
                throw new IllegalArgumentException("No private key with alias \"" + alias + "\"");
            }
            char[] password = keyPassword != null ? keyPassword : storePassword;
            if (password == null) {
                throw new NullPointerException("key password is null");
            }
            Key key = keyStore.getKey(alias, password);
            if (!(key instanceof PrivateKey)) {
                throw new IllegalArgumentException("Entry \"" + alias + "\" holds no private key");
            }
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                throw new IllegalArgumentException("Entry \"" + alias + "\" has no certificate");
            }
            PrivateKey privateKey = (PrivateKey) key;

            Manifest manifest = new Manifest();
            Attributes main = manifest.getMainAttributes();
            main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            for (Map.Entry<String, String> e : manifestAttributes.entrySet()) {
                main.putValue(e.getKey(), e.getValue());
            }
            Map<String, byte[]> contents = new TreeMap<>();
            for (ZioEntry entry : entries.values()) {
                byte[] data = entry.getData();
                contents.put(entry.getName(), data);
                Attributes attributes = new Attributes();
                // Entries carry SHA-256 digests here; zipsigner writes SHA1-Digest entries.
                attributes.putValue("SHA-256-Digest", digest(data));
                manifest.getEntries().put(entry.getName(), attributes);
            }
            byte[] manifestBytes = toBytes(manifest);

            Manifest signatureFile = new Manifest();
            // Only the whole manifest's digest; JAR signing also lists a digest of each manifest
            // section in the .SF file.
            signatureFile.getMainAttributes().put(Attributes.Name.SIGNATURE_VERSION, "1.0");
            signatureFile.getMainAttributes().putValue("SHA-256-Digest-Manifest", digest(manifestBytes));
            byte[] signatureFileBytes = toBytes(signatureFile);

            Signature signature = Signature.getInstance(signatureAlgorithm != null
                    ? signatureAlgorithm : defaultAlgorithm(privateKey));
            signature.initSign(privateKey);
            signature.update(signatureFileBytes);
            byte[] signatureBytes = signature.sign();

            out.write("META-INF/MANIFEST.MF", manifestBytes);
            out.write("META-INF/CERT.SF", signatureFileBytes);
            out.write("META-INF/CERT.SIG", signatureBytes);
            out.write("META-INF/CERT.CER", certificate.getEncoded());
            // Entries go out as given, META-INF files included; zipsigner leaves out an old
            // manifest and signature files.
            for (Map.Entry<String, byte[]> e : contents.entrySet()) {
                out.write(e.getKey(), e.getValue());
            }
        } finally {
            out.close();
        }
    }

    private static String defaultAlgorithm(PrivateKey key) throws NoSuchAlgorithmException {
        String algorithm = key.getAlgorithm();
        if ("RSA".equalsIgnoreCase(algorithm)) {
            return "SHA256withRSA";
        } else if ("EC".equalsIgnoreCase(algorithm)) {
            return "SHA256withECDSA";
        } else if ("DSA".equalsIgnoreCase(algorithm)) {
            return "SHA256withDSA";
        }
        throw new NoSuchAlgorithmException("No signature algorithm for " + algorithm + " keys");
    }

    private static String digest(byte[] data) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    private static byte[] toBytes(Manifest manifest) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        manifest.write(bytes);
        return bytes.toByteArray();
    }
}
