/*
 * Loads a PKCS#12 stream and keeps the private key and certificate of its first key entry; a
 * stream that cannot be read leaves both unset, which isValid reports.
 */
package com.jalvilix.androidsdk.data.adobepass.crypto;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * The requestor's key and certificate, read from a PKCS#12 keystore opened with its password.
 */
public class SigningCredential {
    private static final String TAG = "SigningCredential";
    private PrivateKey privateKey;
    private X509Certificate certificate;

    public SigningCredential(InputStream pkcs12, String password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // The same password opens the store and, below, the key entry.
            store.load(pkcs12, password.toCharArray());
            Enumeration<String> aliases = store.aliases();
            // The loop stops at the first alias that is a key entry; aliases after it are never
            // read.
            while (aliases.hasMoreElements() && privateKey == null) {
                String alias = aliases.nextElement();
                if (store.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) store.getKey(alias, password.toCharArray());
                    certificate = (X509Certificate) store.getCertificate(alias);
                }
            }
        } catch (Exception e) {
            // Every failure, including a null password, is caught here, so the constructor never
            // throws and isValid is then false.
            AnvtLog.e(TAG, "Unable to read the credential: " + e);
        }
    }

    public boolean isValid() {
        return privateKey != null && certificate != null;
    }

    /**
     * Package-private, so only the crypto package, such as CredentialEncryptor, reads the key.
     */
    PrivateKey getPrivateKey() {
        return privateKey;
    }
}
