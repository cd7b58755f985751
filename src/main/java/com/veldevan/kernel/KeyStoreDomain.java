package com.veldevan.kernel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facilitates key/value based security using the OS-provided KeyStore.
 */
public class KeyStoreDomain
{
    // Encoding

    private byte[] derivedKey;

    // Storage

    private JSONObject  jsonCache;
    /**
     * Names the keystore key and is also the preferences key under which the encrypted JSON
     * mapping is stored.
     */
    private String      keyAlias;
    private String      prefsName;

    /**
     * Both stay null if construction fails; later uses then throw inside the try blocks of encrypt
     * and loadJson and are logged there.
     */
    private Cipher      cipher;
    private KeyStore    keyStore;


    /**
     * For prefsName "auth" the alias is "com.veldevan.shop.auth.KeyStoreDomain", then the variant
     * suffix, then a trailing ".". A key is generated only when the alias is absent, so existing
     * data stays decryptable. Failures are logged, not thrown.
     */
    public KeyStoreDomain(@NonNull String prefsName)
    {
        this.prefsName  = prefsName;

        keyAlias = new StringBuilder()
                .append("com.veldevan.shop.")
                .append(prefsName)
                .append(".")
                .append(KeyStoreDomain.class.getSimpleName())
                .append(KernelSingletons.getEnvironment().getVariantSuffix("."))
                .append(".")
                .toString();

        try {
            cipher      = Cipher.getInstance("AES/GCM/NoPadding");
            keyStore    = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded before containsAlias or getKey can be called.
            keyStore.load(null);

            if (!keyStore.containsAlias(keyAlias))
            {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build()
                );

                keyGenerator.generateKey();
            }
        }
        catch (Exception e)
        {
            Logger.e(this, "Failed to initialize KeyStoreDomain", e);
        }
    }


    /**
     * Encrypts a string.
     *
     * @param data  the cleartext; can be null
     *
     * @return      null if data is null or an exception occurred; the cleartext if no nonce is
     *              available; otherwise, ciphertext
     */
    @Nullable
    private String encrypt(@Nullable String data) {
        String encrypted        = null;
        byte[] psuedoKeyBytes   = null;

        // When no derived bytes are available, the text is stored unencrypted; loadJson mirrors
        // this by reading the stored string as is.
        if (data == null) {
            encrypted = null;
        }
        else if ((psuedoKeyBytes = getDerivedKey()) == null) {
            encrypted = data;
        }
        else {
            try {
                // 128 is the GCM tag length in bits; the 12 derived bytes are the IV, and loadJson
                // must use the same bytes to decrypt.
                cipher.init(Cipher.ENCRYPT_MODE,
                        keyStore.getKey(keyAlias, null),
                        new GCMParameterSpec(128, psuedoKeyBytes));

                byte[] bytes    = data.getBytes(StandardCharsets.UTF_8);
                byte[] coded    = cipher.doFinal(bytes);
                // loadJson decodes with the same flag.
                encrypted       = Base64.encodeToString(coded, Base64.DEFAULT);
            }
            catch (Exception e) {
                encrypted = null;
                Logger.e(this, "Error encrypting", e);
            }
        }

        return encrypted;
    }


    /**
     * Creates some very arbitrary bytes used as the nonce to encrypt/decrypt data.
     *
     * @return      the bytes; null if they couldn't be created
     */
    @Nullable
    private byte[] getDerivedKey()
    {
        SharedPreferences prefs = getPreferences();
        String obfuscatorMaterialKey = "OBFUSCATION_MATERIAL_KEY";

        // The result is cached in derivedKey after the first success. With no preferences, null is
        // returned and data is kept in cleartext.
        if (derivedKey == null  &&  prefs != null)
        {
            // The random material is created once and saved so that stored data can be read back.

            String base64 = prefs.getString(obfuscatorMaterialKey, null);
            byte[] derivedKeyMaterial;

            // The 64 random bytes are created only once and stored as Base64. Losing them makes
            // previously stored data unreadable.
            if (base64 == null) {
                SecureRandom random = new SecureRandom();
                derivedKeyMaterial  = new byte[64];
                random.nextBytes(derivedKeyMaterial);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(obfuscatorMaterialKey, Base64.encodeToString(derivedKeyMaterial, Base64.DEFAULT));
                editor.apply();
            }
            else {
                derivedKeyMaterial  = Base64.decode(base64, Base64.DEFAULT);
            }

            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(derivedKeyMaterial, "HmacSHA256"));
                // HMAC-SHA256 yields 32 bytes; the first 12 are kept as the GCM IV.
                byte[] doFinal      = mac.doFinal("yoga run".getBytes(StandardCharsets.UTF_8));
                derivedKey          = Arrays.copyOfRange(doFinal, 0, 12);
            }
            catch (Exception e)
            {
                Logger.e(this, "Failed to initialize KeyStoreDomain", e);
            }
        }

        return derivedKey;
    }


    /**
     * Gets key/value pairs.
     *
     * @return      null if there is no application; otherwise, the preferences
     */
    @Nullable
    private SharedPreferences getPreferences()
    {
        Application app = KernelSingletons.getApplication();
        // This is null until KernelSingletons has an Application, and every caller handles that
        // case.
        return app == null ? null : app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }


    /**
     * Loads a JSON mapping of properties.
     *
     * @return      an empty object if there was anything wrong; otherwise, the mapping
     */
    @NonNull
    private JSONObject loadJson() {
        String      decrypted;
        String      encrypted;
        SharedPreferences prefs = getPreferences();

        // The mapping is read only once per instance; afterwards the cache is returned, so writes
        // made by another instance with the same prefsName are not seen.
        if (jsonCache == null  &&  prefs != null) {
            encrypted   = prefs.getString(keyAlias, null);
            decrypted   = null;

            if (encrypted != null) {
                byte[] psuedoKeyBytes   = getDerivedKey();

                if (psuedoKeyBytes == null) {
                    decrypted = encrypted;
                }
                else {
                    try {
                        byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);
                        cipher.init(Cipher.DECRYPT_MODE,
                                keyStore.getKey(keyAlias, null),
                                new GCMParameterSpec(128, psuedoKeyBytes));
                        byte[] bytes        = cipher.doFinal(encryptedBytes);
                        decrypted           = new String(bytes, StandardCharsets.UTF_8);
                    }
                    catch (Exception e) {
                        decrypted   = null;
                        Logger.e(this, "Error decrypting", e);
                    }
                }
            }
            else {
                decrypted = null;
            }

            // A decrypt or parse failure leaves an empty object cached, so the next put writes a
            // mapping holding only that key.
            if (decrypted != null) {
                jsonCache = JsonUtil.parseJSONObject(decrypted);
            }
            if (jsonCache == null) {
                jsonCache = new JSONObject();
            }
        }

        // With no preferences, a fresh object is returned each time, so values put into it are not
        // kept.
        return jsonCache == null ? new JSONObject() : jsonCache;
    }


    /**
     * Get a date.
     *
     * @param key   the key
     *
     * @return      null if it doesn't exist; otherwise, the date from the stored milliseconds
     */
    @Nullable
    public Date getDate(@NonNull String key)
    {
        String dateString = JsonUtil.getString(loadJson(), key);
        // Long.valueOf throws NumberFormatException if the stored text is not an integer.
        return dateString == null ? null : new Date(Long.valueOf(dateString));
    }


    /**
     * Sets a property value.
     *
     * @param key   the key; cannot be null
     * @param value the cleartext value; null removes the key
     */
    public void put(
            @Nullable String value,
            @NonNull String key)
    {
        // The cached object is changed in place, so get sees the new value even if persisting
        // fails.
        JSONObject jsonObject = loadJson();

        try {
            if (value == null)
                jsonObject.remove(key);
            else
                jsonObject.put(key, value);

            // The whole mapping is re-encrypted and rewritten on every put. If encrypt returns
            // null, putString with null removes the stored entry.
            value = encrypt(jsonObject.toString());
            SharedPreferences prefs = getPreferences();

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(keyAlias, value);
                editor.apply();
            }
        }
        catch (JSONException e)
        {
            Logger.e(this, "Error writing/removing " + key, e);
        }
    }


    /**
     * Gets a property value.
     *
     * @param key   the key
     *
     * @return      null if it doesn't exist; otherwise, the cleartext
     */
    @Nullable
    public String get(@NonNull String key)
    {
        return JsonUtil.getString(loadJson(), key);
    }
}
