package com.alrefen.imcreader.renderer.objects;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.SimpleWebView;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

/**
 * This is the web view for an issue pdf. It generates the web view based on the intent and allows
 * for a full screen web view during issue viewing. This is opened in the app and gives the user the ability
 * to view full screen web pages.
 */
public class RendererWebView extends SimpleWebView {

    public static final String ZOOMING_ENABLED = "zoomingEnabled";
    public static final String SCROLLING_ENABLED = "scrollingEnabled";
    public static final String INTERACTION_ENABLED = "interactionEnabled";
    public static final String SCALE_PAGE = "scalePage";
    public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
    public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";

    // Determine whether to scale the screen
    private boolean scalesPageToFit;

    // Determine whether the user can interact with the view
    private boolean userInteractionEnabled;

    // Determine whether the user can scroll the view
    private boolean scrollingEnabled;

    // Determine whether the user can zoom the screen
    private boolean zoomingEnabled;

    // Determine whether the user can show the horizontal scroll bar
    private boolean showHorizontalScrollbar;

    // Determine whether the user can show the vertical scroll bar
    private boolean showVerticalScrollbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set after super.onCreate but before any content view is created.
        setTheme(R.style.AppTheme);

        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);

        // Configure the action bar on the view
        ActionBar actionBar = getActionBar();
        String actionBarLogo = SupportUtilities.getActionBarLogo();
        Bitmap actionBarLogoBitmap;

        // Falls back to the bundled app logo when no logo path is configured or the file does not
        // exist.
        if (actionBarLogo == null || actionBarLogo.isEmpty() || !FileHelper.fileExists(actionBarLogo)) {
            actionBarLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_logo);
        } else {
            actionBarLogoBitmap = BitmapFactory.decodeFile(actionBarLogo);
        }

        Drawable actionBarBackground = new ColorDrawable(getResources().getColor(R.color.interface_grey));

        if (actionBar != null) {
            actionBar.show();
            actionBar.setLogo(new BitmapDrawable(getResources(), actionBarLogoBitmap));
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setBackgroundDrawable(actionBarBackground);
        }

        // Handle the intent
        Intent intent = getIntent();

        // Without extras, url stays unset and every flag keeps its default of false.
        if (intent.getExtras() != null) {
            url = intent.getExtras().getString("url");
            scalesPageToFit = intent.getExtras().getBoolean(SCALE_PAGE);
            zoomingEnabled = intent.getExtras().getBoolean(ZOOMING_ENABLED);
            userInteractionEnabled = intent.getExtras().getBoolean(INTERACTION_ENABLED);
            scrollingEnabled = intent.getExtras().getBoolean(SCROLLING_ENABLED);
            showHorizontalScrollbar = intent.getExtras().getBoolean(HORIZONTAL_SCROLLBAR);
            showVerticalScrollbar = intent.getExtras().getBoolean(VERTICAL_SCROLLBAR);
        }

        loadWebView();
    }

    @Override
    public void loadWebView() {
        // With no network the activity shows no content view at all.
        if (SupportUtilities.isNetworkAvailable(this)) {

            WebView webView = new WebView(this);
            setContentView(webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Intentionally empty
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // mailto links open an email intent built from the parsed fields. The page is
                    // then reloaded rather than navigating.
                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent intent = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(intent);
                        view.reload();

                    } else {
                        view.loadUrl(url);
                    }

                    // Returning true keeps every navigation inside this WebView instead of handing
                    // it to another app.
                    return true;
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            // Wide viewport and overview mode are switched together, so fitting the page to the
            // screen depends on both.
            webView.getSettings().setUseWideViewPort(scalesPageToFit);
            webView.getSettings().setLoadWithOverviewMode(scalesPageToFit);
            webView.getSettings().setBuiltInZoomControls(zoomingEnabled);
            webView.getSettings().setDisplayZoomControls(zoomingEnabled);
            webView.setVerticalScrollBarEnabled(showVerticalScrollbar);
            webView.setHorizontalScrollBarEnabled(showHorizontalScrollbar);
            webView.loadUrl(url);
        }
    }
}
