/*
 * Each test starts MainActivity afresh under Robolectric with a new software keystore provider
 * installed first, takes the BiometricUnlock instance the activity joined to its WebView, and
 * calls it directly. Prompt-driven calls then follow a fixed order: idle the main looper so the
 * prompt the bridge posted is showing, answer it through ShadowBiometricPrompt, idle again, and
 * parse the last script the WebView evaluated. Calls that fail before any prompt are read with
 * delivered alone. Stored state is checked through getStatus and the activity's shared
 * preferences.
 */
package life.mf.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Calls the bridge as the wallet page does, through the app as MainActivity joins it, and reads
 * what reaches the page's global callback.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricUnlockTest {
    /**
     * The enable test also checks that this text does not appear in the stored ciphertext.
     */
    private static final String PASSWORD = "correct horse battery";
    /**
     * delivered strips this prefix and the closing parenthesis, so a script in any other form
     * fails its assertion.
     */
    private static final String CALLBACK = "globalThis.MFCoinBiometricCallback(";
    /**
     * Both ways of losing the key, a ciphertext that will not decrypt and a key invalidated by
     * enrolment, must give this same message.
     */
    private static final String CHANGED =
        "Biometric credentials changed. Enable biometric unlock again with your password";

    private AndroidKeyStoreProvider keystore;
    private MainActivity activity;
    private WebView webView;
    private BiometricUnlock bridge;

    @Before
    public void startApp() {
        // Security providers are global to the JVM, so the previous test's provider is removed and
        // a new one with no keys goes in first.
        Security.removeProvider("AndroidKeyStore");
        keystore = new AndroidKeyStoreProvider();
        Security.insertProviderAt(keystore, 1);
        // setup runs the activity through onCreate, so the WebView is already the content view's
        // only child.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0);
        // This is the instance MainActivity joined, so calls reach the bridge exactly as the
        // page's would.
        bridge = (BiometricUnlock) shadowOf(webView).getJavascriptInterface("BiometricUnlock");
    }

    /** Shows the prompt, answers it with a finger, and returns what the page received. */
    private JSONObject withFinger() throws Exception {
        // The prompt only exists once the main looper has run what the bridge posted; without this
        // idle there is no current session to answer.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        return delivered();
    }

    /** Shows the prompt, answers it with the error code, and returns what the page received. */
    private String withError(int code) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "refused");
        return delivered().getString("error");
    }

    /** The result object as the page's callback parses it, or null when nothing arrived. */
    private JSONObject delivered() throws Exception {
        // Runs the evaluation that the answered prompt posted, so the callback script is in place
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The shadow keeps the last script ever evaluated, so null means nothing has been
        // delivered since this test's activity started.
        if (script == null) return null;
        assertTrue(script.startsWith(CALLBACK) && script.endsWith(")"));
        // Wrapping the argument text in brackets lets JSONArray parse it; the second argument must
        // be a string holding JSON text, which is then parsed again into the result object.
        JSONArray arguments = new JSONArray(
            "[" + script.substring(CALLBACK.length(), script.length() - 1) + "]");
        return new JSONObject(arguments.getString(1));
    }

    private boolean enabled() throws Exception {
        return new JSONObject(bridge.getStatus()).getBoolean("enabled");
    }

    @Test
    public void enableThenUnlockGivesBackThePassword() throws Exception {
        // Exact string, so the field order and the absence of other fields are checked too.
        assertEquals("{\"available\":true,\"enabled\":false}", bridge.getStatus());
        bridge.enable(PASSWORD, "bio-1");
        assertEquals("{\"ok\":true}", withFinger().toString());
        String stored = activity.getSharedPreferences("mfcoin.biometric.v1", Context.MODE_PRIVATE)
            .getString("ciphertext", null);
        assertFalse(stored.contains(PASSWORD));
        assertTrue(enabled());

        bridge.unlock("bio-2");
        assertEquals(PASSWORD, withFinger().getString("password"));
    }

    @Test
    public void requestsThatCannotBeServedGetTheirErrors() throws Exception {
        // This password is refused without a prompt, so the error is read with delivered and no
        // finger.
        bridge.enable("123456789", "bio-1");
        assertEquals("A verified wallet password is required", delivered().getString("error"));

        // No credential has been enabled, so unlock refuses at once.
        bridge.unlock("bio-2");
        assertEquals("Biometric unlock is unavailable. Use your wallet password",
            delivered().getString("error"));
    }

    @Test
    public void refusedPromptsGetTheirMessages() throws Exception {
        bridge.enable(PASSWORD, "bio-1");
        // 13 is BiometricPrompt's negative-button code, and 7 is its lockout code.
        assertEquals("Biometric authentication was cancelled. Use your wallet password",
            withError(13));
        bridge.enable(PASSWORD, "bio-2");
        assertEquals("Too many biometric attempts. Use your wallet password", withError(7));
        // Neither refused enable may leave a credential behind.
        assertFalse(enabled());
    }

    @Test
    public void undecryptableCiphertextWipesTheCredential() throws Exception {
        bridge.enable(PASSWORD, "bio-1");
        withFinger();
        // Overwriting the stored ciphertext with other bytes makes decryption fail only after the
        // finger is given.
        activity.getSharedPreferences("mfcoin.biometric.v1", Context.MODE_PRIVATE).edit()
            .putString("ciphertext", "AAAAAAAAAAAAAAAAAAAAAA==").commit();
        bridge.unlock("bio-2");
        assertEquals(CHANGED, withFinger().getString("error"));
        assertFalse(enabled());

        // A new enrolment invalidates the key, and the cipher fails before any prompt.
        bridge.enable(PASSWORD, "bio-3");
        withFinger();
        // Called after the credential is stored, so the existing key is the one invalidated.
        keystore.enrollBiometrics();
        bridge.unlock("bio-4");
        // No finger is given, because the cipher init throws before any prompt would be shown.
        assertEquals(CHANGED, delivered().getString("error"));
        assertFalse(enabled());
    }

    @Test
    public void disableWipesTheCredentialSilently() throws Exception {
        bridge.enable(PASSWORD, "bio-1");
        withFinger();
        bridge.disable();
        // No prompt is answered; idling alone lets the result of disable arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(enabled());
        assertTrue(delivered().getBoolean("ok"));
    }

    @Test
    public void resultsReachOnlyValidIdsOnTheWalletPage() throws Exception {
        bridge.enable(PASSWORD, "BIO-1");
        // An id in this form gets no callback at all.
        assertNull(delivered());

        bridge.enable(PASSWORD, "bio-1");
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the wallet origin before the prompt is answered must keep the result from
        // reaching the new page.
        webView.loadUrl("https://example.com/");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertNull(delivered());
    }

    @Test
    public void statusSaysUnavailableWithoutStrongBiometrics() throws Exception {
        // Reconfigures the shadow behind the activity's BiometricManager so it reports that
        // authentication is not possible.
        ShadowBiometricManager biometrics = Shadow.extract(
            activity.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertFalse(new JSONObject(bridge.getStatus()).getBoolean("available"));
    }
}
