/*
 * Embeds HTML content in a page, either a file from the issue's download directory or a web
 * address, according to flags in the object's JSON. setUpStandardProperties parses the flags and
 * builds path, then, on the UI thread, takes one of two routes. Inline objects get a WebView
 * through processInlineHtml. Full-screen objects get a touch listener that opens RendererWebView
 * with the path and flags as extras. The path and boolean fields are shared by both routes and by
 * the getters and setters; resizeHtml reloads the inline view, and removeAllViews drops the
 * reference to it before the parent clears the children.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.gson.JsonElement;
import com.alrefen.imcreader.BuildConfig;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.URIHelper;

public class HTMLObject extends InteractiveObject {

    /**
     * Keys of the extras sent to RendererWebView; SCROLLING_ENABLED and ZOOMING_ENABLED match the
     * JSON keys read below, while the other four differ from the JSON names.
     */
    public static final String INTERACTION_ENABLED = "interactionEnabled";
    public static final String SCROLLING_ENABLED = "scrollingEnabled";
    public static final String HORIZONTAL_SCROLLBAR = "horizontalScrollBar";
    public static final String VERTICAL_SCROLLBAR = "verticalScrollBar";
    public static final String SCALE_PAGE = "scalePage";
    public static final String ZOOMING_ENABLED = "zoomingEnabled";

    private boolean isUrl;
    private boolean fullScreen;
    private boolean zoomingEnabled;
    private boolean userInteractionEnabled;
    private boolean scrollingEnabled;
    private boolean showHorizontalScrollbar;
    private boolean showVerticalScrollbar;
    private boolean scalesPageToFit;
    /**
     * Stays empty until a path key is read; for files it becomes a file URI, and for web addresses
     * it is the raw string.
     */
    private String path = "";

    private WebView webView;

    public HTMLObject(Context context) {
        super(context);
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();

        // Each flag is true for any nonzero integer and stays false when its key is missing or
        // JSON null; a value that is not a number makes getAsInt throw.
        JsonElement element = objectJson.get("userInteractionEnabled");
        if (element != null && !objectJson.get("userInteractionEnabled").isJsonNull()) {
            userInteractionEnabled = objectJson.get("userInteractionEnabled").getAsInt() != 0;
        }

        element = objectJson.get(SCROLLING_ENABLED);
        if (element != null && !objectJson.get(SCROLLING_ENABLED).isJsonNull()) {
            scrollingEnabled = objectJson.get(SCROLLING_ENABLED).getAsInt() != 0;
        }

        element = objectJson.get("showHorizontalScrollbar");
        if (element != null && !objectJson.get("showHorizontalScrollbar").isJsonNull()) {
            showHorizontalScrollbar = objectJson.get("showHorizontalScrollbar").getAsInt() != 0;
        }

        element = objectJson.get("showVerticalScrollbar");
        if (element != null && !objectJson.get("showVerticalScrollbar").isJsonNull()) {
            showVerticalScrollbar = objectJson.get("showVerticalScrollbar").getAsInt() != 0;
        }

        element = objectJson.get("fullScreen");
        if (element != null && !objectJson.get("fullScreen").isJsonNull()) {
            fullScreen = objectJson.get("fullScreen").getAsInt() != 0;
        }

        element = objectJson.get("zoomingEnabled");
        if (element != null && !objectJson.get("zoomingEnabled").isJsonNull()) {
            zoomingEnabled = objectJson.get("zoomingEnabled").getAsInt() != 0;
        }

        element = objectJson.get("scalesPageToFit");
        if (element != null && !objectJson.get("scalesPageToFit").isJsonNull()) {
            scalesPageToFit = objectJson.get("scalesPageToFit").getAsInt() != 0;
        }

        element = objectJson.get("path");
        if (element != null && !objectJson.get("path").isJsonNull()) {
            String contextPath = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false);
            // toString keeps the JSON quotes, which are stripped on the next line.
            String url = objectJson.get("path").toString();
            path = "file://" + contextPath + "/" + url.replace("\"", "");
            path = URIHelper.getInstance().decodeURIPath(path);
        }

        element = objectJson.get("isUrl");
        if (element != null && !objectJson.get("isUrl").isJsonNull()) {
            isUrl = objectJson.get("isUrl").getAsInt() == 0 ? false : true;
        }

        // A web address is loaded as it is, not from the issue's folder.
        if (isUrl && objectJson.get("path") != null && !objectJson.get("path").isJsonNull()) {
            // getAsString returns the text without quotes and replaces the file URI built above.
            path = objectJson.get("path").getAsString();
        }

        ((Activity) getContext()).runOnUiThread(new Runnable() {
            // View changes must run on the UI thread; the cast requires the context to be an
            // Activity.
            public void run() {
                if (!fullScreen) {
                    processInlineHtml();
                } else {
                    // The listener reads path and the flags when the touch happens, so values
                    // changed later through the setters reach the started activity.
                    setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(android.view.View view, MotionEvent motionEvent) {
                            // Only ACTION_DOWN starts the activity, so one tap opens it once;
                            // returning true claims the whole gesture for this view.
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                Intent intent = new Intent(getContext(), RendererWebView.class);
                                intent.putExtra("url", path);
                                intent.putExtra(SCALE_PAGE, scalesPageToFit);
                                intent.putExtra(ZOOMING_ENABLED, zoomingEnabled);
                                intent.putExtra(INTERACTION_ENABLED, userInteractionEnabled);
                                intent.putExtra(SCROLLING_ENABLED, scrollingEnabled);
                                intent.putExtra(HORIZONTAL_SCROLLBAR, showHorizontalScrollbar);
                                intent.putExtra(VERTICAL_SCROLLBAR, showVerticalScrollbar);
                                getContext().startActivity(intent);
                            }
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from the UI-thread runnable above; runOnUiThread runs its runnable at once when
     * already on that thread, so the WebView is built right away.
     */
    private void processInlineHtml() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView = new WebView(getContext());
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                webView.requestFocus(View.FOCUS_DOWN);
                // DOM storage, JavaScript and script-opened windows are enabled; the wide viewport
                // with overview mode shows the page zoomed out to its content width, and pinch
                // zoom works with no on-screen buttons.
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.setPadding(0, 0, 0, 0);
                // getScale always returns 100 because width divided by itself is 1, giving 1 x
                // 100; without objectWidth, which the check further down allows to be missing, the
                // default scale stays.
                if (objectJson.get("objectWidth") != null && !objectJson.get("objectWidth").isJsonNull()) {
                    webView.setInitialScale(getScale(objectJson.get("objectWidth").getAsInt()));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Web content can be inspected in debug builds only.
                    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
                }
                // Pages loaded from file URLs may not use scripts to read other files or other
                // origins; these setters exist only from Jelly Bean on, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webView.getSettings().setAllowFileAccessFromFileURLs(false);
                    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                }


                JsonElement element = objectJson.get("objectWidth");
                // The size is set only when both objectWidth and objectHeight are present, scaled
                // by objectScale, e.g. 400 x 300 at scale 0.5 gives 200 x 150 pixels; otherwise
                // the WebView keeps its default layout params.
                if (!(element == null || objectJson.get("objectWidth") == null || objectJson.get("objectHeight") == null || objectJson.get("objectWidth").isJsonNull() || objectJson.get("objectHeight").isJsonNull())) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(objectJson.get("objectWidth").getAsInt() * objectScale),
                            Math.round(objectJson.get("objectHeight").getAsInt() * objectScale));
                    webView.setLayoutParams(layoutParams);
                }
                setActions();
                // The view is added while invisible and shown right after loading is requested;
                // loadUrl only starts the load, so the view becomes visible before the page
                // finishes.
                webView.setVisibility(View.INVISIBLE);
                addView(webView);
                if (isUrl) {
                    webView.loadUrl(path);
                } else {
                    webView.loadUrl(path, null);
                }
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    private int getScale(int width) {
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        Double val = new Double(width) / new Double(width);
        val = val * 100d;
        return val.intValue();
    }

    private void setActions() {
    }

    /**
     * Reloads the current page in the inline view; nothing happens in full-screen mode or before
     * processInlineHtml has run, since webView is then null.
     */
    public void resizeHtml() {
        if (webView != null) {
            webView.reload();
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isZoomingEnabled() {
        return zoomingEnabled;
    }

    public void setZoomingEnabled(boolean zoomingEnabled) {
        this.zoomingEnabled = zoomingEnabled;
    }

    public boolean isUrl() {
        return isUrl;
    }

    /**
     * setIsUrl and setPath change only the fields; a page already loaded inline is not reloaded.
     */
    public void setIsUrl(boolean isUrl) {
        this.isUrl = isUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void removeAllViews() {
        if (webView != null) {
            webView = null;
        }

        super.removeAllViews();
    }
}
