/*
 * The app's launcher activity. It shows the wallet page, served from the app's assets at the wallet
 * origin, in a WebView with a BiometricUnlock joined to it as its JavaScript interface.
 */
package life.mf.wallet;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewAssetLoader;

public final class MainActivity extends FragmentActivity {
    /**
     * The wallet page, under the origin that BiometricUnlock delivers results to.
     */
    static final String WALLET_PAGE = "https://appassets.androidplatform.net/assets/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(
            new BiometricUnlock(this, webView),
            "BiometricUnlock");
        webView.setWebViewClient(new WebViewClient() {
            // The request form of this method hands its URL on to this one.
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return assetLoader.shouldInterceptRequest(Uri.parse(url));
            }
        });
        setContentView(webView);
        webView.loadUrl(WALLET_PAGE);
    }
}
