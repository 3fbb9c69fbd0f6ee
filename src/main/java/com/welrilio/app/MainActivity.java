/*
 * Hosts the app's page in one full-screen WebView, with JavaScript and DOM storage on, loaded from
 * the bundled assets. The page reaches native code through the VaultNative bridge and picks files
 * through the system chooser. The back key walks the page history before it leaves the activity.
 */
package com.welrilio.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private static final int FILE_CHOOSER_REQUEST = 1;

    private WebView webView;
    private ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // The page's file input opens the system picker; the chosen Uri (or null) goes back to it
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one chooser request is kept; an older one is answered with null so it is
                // not left waiting.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                // Returning true tells WebView the callback will be answered, which happens in
                // onActivityResult.
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            }
        });

        // This is registered before loadUrl, since an injected interface only appears to the page
        // from its next load.
        webView.addJavascriptInterface(new VaultNativeBridge(this), "VaultNative");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // parseResult gives null when the picker was cancelled.
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
