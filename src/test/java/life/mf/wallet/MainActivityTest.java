/*
 * Starts MainActivity under Robolectric and checks three things: that it loaded the wallet page,
 * that it joined a BiometricUnlock under the name the page uses, and that its client serves that
 * page.
 */
package life.mf.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    @SuppressWarnings("deprecation")
    public void startServesTheWalletPageWithTheBridgeJoined() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0);
        ShadowWebView page = shadowOf(webView);
        String url = "https://appassets.androidplatform.net/assets/index.html";
        assertEquals(url, page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("BiometricUnlock") instanceof BiometricUnlock);
        // A non-null response means the asset loader matched the /assets/ path through the
        // deprecated String overload, the one MainActivity overrides.
        assertNotNull(page.getWebViewClient().shouldInterceptRequest(webView, url));
    }
}
