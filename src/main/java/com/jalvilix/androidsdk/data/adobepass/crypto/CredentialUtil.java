package com.jalvilix.androidsdk.data.adobepass.crypto;

import android.util.Base64;

/**
 * The signing credential travels in the config as Base64 text.
 */
public class CredentialUtil {

    /**
     * @return the DER bytes of the credential, or an empty array when the text is not Base64
     */
    public static byte[] decode(String cert) {
        try {
            return Base64.decode(cert, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
