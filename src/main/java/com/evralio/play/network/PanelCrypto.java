/*
 * Keeps an RSA key pair in the Android Keystore and uses it to open hybrid-encrypted panel
 * replies. ensureKeyPair must have created the key before getPublicKeyBase64 returns anything or a
 * reply can be decrypted. decryptHybridResponse unwraps the reply's AES key with the private key,
 * then decrypts the AES-GCM content; input that is not an envelope passes through unchanged.
 */
package com.evralio.play.network;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class PanelCrypto {

    private static final String TAG = "PanelCrypto";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "panel_device_key_v1";

    private PanelCrypto() {}

    /**
     * Generates the key only when the alias is absent, so repeated calls keep the same key pair;
     * OAEP padding with a SHA-1 digest must stay allowed for rsaDecryptAesKey's cipher.
     */
    public static void ensureKeyPair() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        if (!ks.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests("SHA-1", "SHA-256")
                    .setEncryptionPaddings("OAEPPadding")
                    .build();

            kpg.initialize(spec);
            kpg.generateKeyPair();
            Log.d(TAG, "KeyPair gerado: " + KEY_ALIAS);
        }
    }

    /**
     * Returns an empty string when nothing is stored under the alias, for example before
     * ensureKeyPair has run; otherwise the encoded public key in Base64 without line breaks.
     */
    public static String getPublicKeyBase64() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);

        Certificate cert = ks.getCertificate(KEY_ALIAS);
        if (cert == null || cert.getPublicKey() == null) return "";
        return Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    // --- Descriptografia ---

    private static byte[] rsaDecryptAesKey(byte[] encryptedKey) throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        ks.load(null);
        PrivateKey pk = (PrivateKey) ks.getKey(KEY_ALIAS, null);
        if (pk == null) throw new IllegalStateException("PrivateKey null");

        // RSA OAEP com SHA-1
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        // doFinal yields the raw AES key bytes; data not encrypted to this key with matching
        // padding makes it throw.
        c.init(Cipher.DECRYPT_MODE, pk);
        return c.doFinal(encryptedKey);
    }

    public static String decryptHybridResponse(String jsonEnvelope) throws Exception {
        JSONObject o;
        try {
            o = new JSONObject(jsonEnvelope);
        } catch (Exception e) {
            // Text that does not parse as a JSON object is handed back as is, so callers may pass
            // any body.
            return jsonEnvelope; // Não é JSON válido, retorna o original
        }

        // Verifica se é um envelope criptografado
        boolean hasEnc = o.has("enc");
        // enc true or 1 marks an envelope; optBoolean and optInt give false and 0 for other
        // values, so enc "no" is treated as plain JSON.
        boolean isEncTrue = o.optBoolean("enc") || o.optInt("enc") == 1;

        if (!hasEnc || !isEncTrue) {
            // Resposta normal (não criptografada)
            return jsonEnvelope;
        }

        Log.d(TAG, "[CRYPTO] Envelope detectado. Iniciando descriptografia...");

        // getString throws if any of the four fields is missing, so an incomplete envelope fails
        // instead of returning text.
        String ekB64 = o.getString("ek");
        String ivB64 = o.getString("iv");
        String ctB64 = o.getString("ct");
        String tagB64 = o.getString("tag");

        byte[] encAesKey = Base64.decode(ekB64, Base64.NO_WRAP);
        byte[] iv = Base64.decode(ivB64, Base64.NO_WRAP);
        byte[] ct = Base64.decode(ctB64, Base64.NO_WRAP);
        byte[] tag = Base64.decode(tagB64, Base64.NO_WRAP);

        // 1. Descriptografa chave AES com RSA
        byte[] aesKey = rsaDecryptAesKey(encAesKey);

        // 2. Junta ciphertext + tag (Java GCM espera isso junto)
        byte[] combined = new byte[ct.length + tag.length];
        // Java's GCM decryption expects the tag appended after the ciphertext: a 40-byte ct and a
        // 16-byte tag make a 56-byte input.
        System.arraycopy(ct, 0, combined, 0, ct.length);
        System.arraycopy(tag, 0, combined, ct.length, tag.length);

        // 3. Descriptografa conteúdo com AES
        SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
        // 128 is the tag length in bits, matching a 16-byte tag.
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
        Cipher cAes = Cipher.getInstance("AES/GCM/NoPadding");
        cAes.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);

        // doFinal checks the tag and throws AEADBadTagException if ct, tag, iv or key do not
        // match, so altered content is not returned.
        byte[] plainBytes = cAes.doFinal(combined);
        String decrypted = new String(plainBytes, StandardCharsets.UTF_8);

        Log.d(TAG, "[CRYPTO] Sucesso! Tamanho decriptado=" + decrypted.length());
        return decrypted;
    }
}
