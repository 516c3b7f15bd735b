package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.content.Intent;

/**
 * The reader's screen for web links, and the e-mail intent for mailto links.
 */
public class SimpleWebView extends Activity {

    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.setType("message/rfc822");
        return intent;
    }
}
