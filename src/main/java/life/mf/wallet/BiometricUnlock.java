/*
 * Exposes biometric unlock to the wallet page running in a WebView. The page calls enable with its
 * password, and the password is stored as AES-GCM ciphertext under an Android Keystore key. The
 * page calls unlock to get the password back after a strong-biometric prompt, and calls disable to
 * wipe the credential. Each request builds a cipher on the main thread and hands it to a
 * BiometricPrompt as a CryptoObject, so the key works only after the user authenticates. Results
 * always arrive asynchronously through complete, which posts a JSON string into the page's global
 * callback. The preference entries and the keystore alias are the only state, and failures remove
 * both together.
 */
package life.mf.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the wallet unlock password encrypted with an Android Keystore
 * symmetric key that is invalidated after biometric enrolment changes.
 * Decryption happens per operation and no cipher or plaintext is
 * cached in memory.
 */
public final class BiometricUnlock {
    /**
     * Preferences file that holds only the Base64 ciphertext and IV. clearCredential clears the
     * whole file, so nothing else belongs here.
     */
    private static final String PREFERENCES = "mfcoin.biometric.v1";
    /**
     * Alias shared by key creation, lookup and deletion. enable always deletes and regenerates it,
     * so at most one key exists.
     */
    private static final String KEY_ALIAS = "mfcoin.wallet.unlock.v1";
    private static final String CIPHERTEXT = "ciphertext";
    private static final String IV = "iv";
    /**
     * Results are delivered only while the WebView's URL starts with this prefix.
     */
    private static final String WALLET_ORIGIN =
        "https://appassets.androidplatform.net/assets/";

    private final FragmentActivity activity;
    private final WebView webView;
    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Executor for BiometricPrompt callbacks. Posting to the main handler keeps them on the UI
     * thread in order with the other posted work.
     */
    private final Executor mainExecutor = mainHandler::post;

    public BiometricUnlock(
        FragmentActivity activity,
        WebView webView) {
        this.activity = activity;
        this.webView = webView;
        this.preferences = activity.getSharedPreferences(
            PREFERENCES,
            Context.MODE_PRIVATE);
    }

    /**
     * Returns JSON such as {"available":true,"enabled":false}. "enabled" needs both stored values
     * and the key, so a key removed after an enrolment change reports false even if preference
     * entries remain.
     */
    @JavascriptInterface
    public String getStatus() throws JSONException {
        boolean available = BiometricManager.from(activity)
            .canAuthenticate(BiometricManager.Authenticators
                .BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        JSONObject status = new JSONObject();
        status.put("available", available);
        status.put(
            "enabled",
            preferences.contains(CIPHERTEXT)
                && preferences.contains(IV) && getSecretKey() != null);
        return status.toString();
    }

    @JavascriptInterface
    public void enable(String password, String callbackId) {
        // A malformed callback id gets no answer, because complete drops invalid ids. A password
        // shorter than 10 characters gets an error.
        if (!validCallback(callbackId)
                || password.length() < 10) {
            complete(callbackId, error("A verified wallet password is required"));
            return;
        }
        // JavaScript interface methods are not called on the UI thread, so key work and the prompt
        // are posted to the main looper.
        mainHandler.post(() -> {
            try {
                // Clearing first removes any earlier credential, so a cancelled prompt leaves unlock
                // disabled. New ciphertext is written only after the prompt succeeds.
                clearCredential();
                createSecretKey();
                Cipher cipher = Cipher.getInstance(
                    "AES/GCM/NoPadding");
                // No IV is supplied, so the keystore chooses one. It is read back with
                // cipher.getIV() and stored beside the ciphertext.
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    getSecretKey());
                authenticate(callbackId, cipher, password, true);
            } catch (Exception exception) {
                complete(callbackId, error(
                    "Biometric unlock could not be configured"));
            }
        });
    }

    @JavascriptInterface
    public void unlock(String callbackId) {
        if (!validCallback(callbackId)) return;
        mainHandler.post(() -> {
            try {
                String encoded = preferences.getString(CIPHERTEXT, null);
                String encodedIv = preferences.getString(IV, null);
                SecretKey key = getSecretKey();
                // Missing ciphertext, IV or key means unlock was never enabled or was cleared. The
                // catch below turns this into the generic unavailable error.
                if (encoded == null || encodedIv == null || key == null)
                    throw new IllegalStateException("Biometric unlock is not enabled");
                Cipher cipher = Cipher.getInstance(
                    "AES/GCM/NoPadding");
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new GCMParameterSpec(128, Base64.decode(
                        encodedIv,
                        Base64.NO_WRAP)));
                // The Base64 ciphertext is passed as the secret and decoded only after
                // authentication succeeds.
                authenticate(callbackId, cipher, encoded, false);
            } catch (KeyPermanentlyInvalidatedException exception) {
                // A new enrolment invalidated the key, so the credential is wiped as after a
                // failed decryption.
                clearCredential();
                complete(callbackId, error(
                    "Biometric credentials changed. Enable biometric unlock again with your password"));
            } catch (Exception exception) {
                complete(callbackId, error(
                    "Biometric unlock is unavailable. Use your wallet password"));
            }
        });
    }

    @JavascriptInterface
    public void disable() {
        // Sends no callback. Clearing is posted so it runs in order with other main-thread work.
        mainHandler.post(this::clearCredential);
    }

    /**
     * Serves both enable and unlock. isEnrollment decides whether secret is a plaintext password
     * to encrypt or Base64 ciphertext to decrypt, and picks the prompt texts.
     */
    private void authenticate(
        String callbackId,
        Cipher cipher,
        String secret,
        boolean isEnrollment) {
        BiometricPrompt prompt = new BiometricPrompt(
            activity,
            mainExecutor,
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                    try {
                        // The cipher is used only inside this callback, because the key requires
                        // authentication for every use.
                        if (isEnrollment) {
                            byte[] passwordBytes = secret.getBytes(
                                StandardCharsets.UTF_8);
                            byte[] encrypted = cipher.doFinal(passwordBytes);
                            // The UTF-8 byte copy is zeroed after encryption. The String it came
                            // from cannot be wiped.
                            Arrays.fill(passwordBytes, (byte) 0);
                            // apply writes to disk asynchronously, so success is reported without
                            // waiting for the write to finish.
                            preferences.edit()
                                .putString(CIPHERTEXT, Base64.encodeToString(
                                    encrypted,
                                    Base64.NO_WRAP))
                                .putString(IV, Base64.encodeToString(
                                    cipher.getIV(),
                                    Base64.NO_WRAP))
                                .apply();
                            complete(callbackId, success(null));
                        } else {
                            byte[] decrypted = cipher.doFinal(
                                Base64.decode(secret, Base64.NO_WRAP));
                            String password = new String(
                                decrypted,
                                StandardCharsets.UTF_8);
                            Arrays.fill(decrypted, (byte) 0);
                            complete(callbackId, success(password));
                        }
                    } catch (Exception exception) {
                        // Any failure here wipes the stored values and the key, for example a tag
                        // mismatch or a key invalidated by a new enrolment. status then reports
                        // disabled and the user must enable again.
                        clearCredential();
                        complete(callbackId, error(
                            "Biometric credentials changed. Enable biometric unlock again with your password"));
                    }
                }

                @Override
                public void onAuthenticationError(int code, CharSequence text) {
                    // Every error code, including the "Use password" negative button, ends as a
                    // failed result. Only the two lockout codes get their own message.
                    String message = code == BiometricPrompt.ERROR_LOCKOUT
                        || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT
                        ? "Too many biometric attempts. Use your wallet password"
                        : "Biometric authentication was cancelled. Use your wallet password";
                    complete(callbackId, error(message));
                }
            });
        // Only strong biometrics are allowed and the device credential is not offered, so
        // BiometricPrompt requires the negative button text.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt
            .PromptInfo.Builder()
            .setTitle(isEnrollment
                ? "Enable biometric unlock"
                : "Unlock MFCoin Wallet")
            .setSubtitle(isEnrollment
                ? "Confirm your biometrics to protect the encrypted wallet credential"
                : "Use your fingerprint or supported face unlock")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Use password")
            .setConfirmationRequired(true)
            .build();
        // Wrapping the cipher in a CryptoObject is what authorises the key for this single
        // operation.
        prompt.authenticate(
            promptInfo,
            new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * A validity duration of -1 requires authentication for each operation. Invalidation on
     * enrolment makes the key unusable after biometrics change, and that shows up as an exception
     * from init or doFinal.
     */
    private void createSecretKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationValidityDurationSeconds(-1)
            .setInvalidatedByBiometricEnrollment(true)
            .build();
        generator.init(spec);
        generator.generateKey();
    }

    /**
     * Returns null both when the alias is absent and when the keystore cannot be loaded. Callers
     * treat either case as not enabled.
     */
    private SecretKey getSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded with null before its entries can be read.
            keyStore.load(null);
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Removes both the preference entries and the key, so status stays consistent however the
     * credential was lost.
     */
    private void clearCredential() {
        preferences.edit().clear().apply();
        deleteKey();
    }

    /**
     * Also called before every key generation, so enabling replaces any earlier credential.
     */
    private void deleteKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {
            // Failures while deleting the key are ignored.
        }
    }

    /**
     * Accepts ids such as "bio-3f9a-1", with 1 to 64 lowercase letters, digits or hyphens after
     * the prefix. "bio-" and "BIO-1" fail.
     */
    private boolean validCallback(String callbackId) {
        return callbackId != null
            && callbackId.matches("bio-[a-z0-9-]{1,64}");
    }

    /**
     * success(null) gives {"ok":true} for enable. unlock adds the "password" field.
     */
    private JSONObject success(String password) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("ok", true);
        if (password != null) result.put("password", password);
        return result;
    }

    /**
     * Wraps JSONException as unchecked, so error can be called inline without a throws clause.
     */
    private JSONObject error(String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("error", message);
            return result;
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Results for invalid ids are dropped silently. That is why a rejected enable request never
     * gets a reply.
     */
    private void complete(String callbackId, JSONObject result) {
        if (!validCallback(callbackId)) return;
        mainHandler.post(() -> {
            // The URL is read when the result is delivered. A page that has navigated elsewhere
            // since the request receives nothing.
            String currentUrl = webView.getUrl();
            if (currentUrl == null
                || !currentUrl.startsWith(WALLET_ORIGIN)) return;
            // Both arguments are JSON string literals, for example ("bio-1","{\"ok\":true}"). The
            // page must parse the second argument again to get the object.
            String script =
                "globalThis.MFCoinBiometricCallback("
                + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(result.toString()) + ")";
            webView.evaluateJavascript(script, null);
        });
    }
}
