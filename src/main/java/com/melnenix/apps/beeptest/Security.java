/*
 * Checks that purchase data carries a valid base64 signature. verifyPurchase rejects empty inputs,
 * turns the base64 X.509 key constant into an RSA public key, and has verify check the signature
 * over the data's bytes with SHA1withRSA. A malformed signature gives false. A malformed key
 * reaches the caller as IOException, and a missing algorithm as RuntimeException.
 */
package com.melnenix.apps.beeptest;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies in-app purchases: the purchase JSON must carry a SHA1withRSA signature made with the
 * key whose public half is the app's base64 Play licensing key. This project holds no key, so
 * every purchase is refused.
 */
class Security {
    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * The base64 public key from the Play Console. Left empty: no key ships with the sources.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    /**
     * Returns true only if signature is a valid signature of signedData under the app's key.
     */
    static boolean verifyPurchase(String signedData, String signature) throws IOException {
        // Any empty argument, or an empty key constant, returns false before any decoding, so a
        // null signedData or signature never reaches getBytes or Base64.decode.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        // The key is decoded again on every call; nothing is cached between purchases.
        PublicKey key = generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            // The decoded bytes must be an X.509 public key encoding for generatePublic to accept
            // them.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA key factory is not a verification result, so it is rethrown unchecked
            // rather than reported as a refused purchase.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Bad base64 (IllegalArgumentException from decode) and bytes that are not a valid
            // X.509 key both become IOException, which verifyPurchase passes on instead of
            // returning false.
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The data is fed in as bytes of the platform's default charset, so the signature must
            // cover exactly those bytes.
            signatureAlgorithm.update(signedData.getBytes());
            return signatureAlgorithm.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException | IllegalArgumentException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
