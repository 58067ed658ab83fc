/*
 * Wraps the SigningCredential's private key for the two operations Adobe Pass needs from the
 * requestor; both take and return text and turn every failure into an AccessEnablerException.
 */
package com.jalvilix.androidsdk.data.adobepass.crypto;

import android.util.Base64;

import com.adobe.adobepass.accessenabler.api.AccessEnablerException;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * Signs with the requestor's private key (SHA256withRSA) and decrypts what Adobe Pass encrypted
 * for the requestor with its certificate (RSA, PKCS#1 padding); both in Base64.
 */
public class CredentialEncryptor {
    private final SigningCredential credential;

    public CredentialEncryptor(SigningCredential credential) {
        this.credential = credential;
    }

    public String sign(String data) throws AccessEnablerException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(credential.getPrivateKey());
            // The text is signed as UTF-8 bytes, and NO_WRAP keeps the Base64 signature on one
            // line with no newline.
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, from an unavailable algorithm to an unusable key, is rethrown with the
            // original exception kept as its cause.
            throw new AccessEnablerException("Unable to sign: " + e, e);
        }
    }

    public String decrypt(String data) throws AccessEnablerException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, credential.getPrivateKey());
            // The Base64 input is decoded with DEFAULT flags, which accept line breaks, and
            // decrypted in a single doFinal call; the plaintext is read back as UTF-8.
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AccessEnablerException("Unable to decrypt: " + e, e);
        }
    }
}
