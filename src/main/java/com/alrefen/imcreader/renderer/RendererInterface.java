package com.alrefen.imcreader.renderer;

/**
 * What the reader offers the parts of an issue: moving to a page, opening a link and writing an
 * e-mail.
 */
public interface RendererInterface {
    void goToPage(int page);

    void goToLink(String linkAddress);

    /**
     * to is the recipient address for the e-mail to be written.
     */
    void goToEmailClient(String to);
}
