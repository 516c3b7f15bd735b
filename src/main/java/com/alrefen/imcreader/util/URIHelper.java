package com.alrefen.imcreader.util;

import android.app.Activity;

import com.alrefen.imcreader.renderer.RendererActivity;

public class URIHelper {

    private static URIHelper uriHelper = null;

    private URIHelper () {
    }

    /**
     * Returns the shared URIHelper instance, creating it on first use.
     * @return
     */
    public static URIHelper getInstance() {
        if(uriHelper == null) {
            uriHelper = new URIHelper();
        }
        return uriHelper;
    }

    /**
     * Replace %5B, %5D, %7B, %7D, %22, %3A, %20, %2F, %2C, %23 with the characters used in JSON parsing function
     * @param href
     * @return
     */
    public String decodeURIPath(String href) {
        if (href != null) {
            // Only these ten escapes are decoded; any other %XX stays as it is, and null is
            // returned unchanged.
            return href
                    .replace("%5B", "[")
                    .replace("%5D", "]")
                    .replace("%7B", "{")
                    .replace("%7D", "}")
                    .replace("%22", "\"")
                    .replace("%3A", ":")
                    .replace("%20", " ")
                    .replace("%2F", "/")
                    .replace("%2C", ",")
                    .replace("%23", "#");
        } else {
            return href;
        }
    }

    /**
     * Decode the given URI and run its command within the current issue
     */
    public void processURIStream(String href, Activity activity) {
        if (activity instanceof RendererActivity && href != null && !href.equals("")) {
            goToPage(activity,decodeURIPath(href));
        }
    }

    /**
     * Basic check of iMC URI variables for moving within an issue
     * @param activity
     * @param uri
     */
    public void goToPage(Activity activity,String uri) {
        // Checks run in this order and only the first substring match acts, so direction wins over
        // page.
        if (uri.contains("\"direction\":\"left\"")) {
            // These casts rely on processURIStream having checked for RendererActivity; calling
            // goToPage directly with another activity throws ClassCastException.
            RendererActivity a = (RendererActivity) activity;
            a.goToPage(a.getCurrentPage() - 1);
            RendererActivity.hasMovedPage = true;
        } else if (uri.contains("\"direction\":\"right\"")) {
            RendererActivity a = (RendererActivity) activity;
            a.goToPage(a.getCurrentPage() + 1);
            RendererActivity.hasMovedPage = true;
        } else if (uri.contains("\"page\":")) {
            // Only the number that follows "page": goes to parseInt; other numbers and characters
            // in the URI are left out.
            String page = uri.replaceAll("(?s).*?\"page\":\\s*\"?(-?[0-9]+).*", "$1");
            RendererActivity a = (RendererActivity) activity;
            a.goToPage(Integer.parseInt(page));
        } else if (uri.contains("\"exitIssue\":")) {
            activity.finish();
        } else if (uri.contains("\"toggleScrubber\":")) {
            final RendererActivity a = (RendererActivity) activity;
            a.toggleRendererScrubber();
        }
    }
}
