package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The reader's screen for web links: it shows the page at the extra "url" in a web view, and
 * makes the e-mail intent for mailto links.
 */
public class SimpleWebView extends Activity {

    protected String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        // A subclass reads its own extras first and then loads the page itself.
        if (getClass() == SimpleWebView.class) {
            loadWebView();
        }
    }

    public void loadWebView() {
        WebView webView = new WebView(this);
        // Web pages shown here get JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }

    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        // This type keeps the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        return intent;
    }
}
