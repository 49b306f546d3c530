package com.lanmevia.shareit;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page that the "content" extra names; "Policy" is the privacy policy.
 */
public class WebActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if ("Policy".equals(getIntent().getStringExtra("content"))) {
            webView.loadUrl("https://policy.example/website/policy.html");
        }
    }
}
