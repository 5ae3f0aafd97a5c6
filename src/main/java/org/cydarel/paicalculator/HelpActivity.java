/*
 * Shows the help page bundled in the app's assets in a WebView when the activity is created.
 */
package org.cydarel.paicalculator;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help page from the app's assets.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.title_help);

        WebView webView = findViewById(R.id.webview_help);
        // A plain WebViewClient keeps links followed from the help page inside this WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/help.html");
    }
}
