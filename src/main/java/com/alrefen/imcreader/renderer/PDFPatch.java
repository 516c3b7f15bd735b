package com.alrefen.imcreader.renderer;

/**
 * One region of a page to draw: the whole page scaled to pdfWidth x pdfHeight (0 when unknown),
 * and the patch of patchWidth x patchHeight at left/top inside it. page and position name the
 * stack and the page in it (for a single PDF, page is the PDF page). objectScale and the max
 * sizes lay out a page's objects.
 */
public class PDFPatch {
    public int page;
    public int position;
    public int pdfWidth;
    public int pdfHeight;
    public int patchWidth;
    public int patchHeight;
    public int left;
    public int top;
    public int orientation;
    /**
     * 1 leaves a patch unscaled until a caller sets it.
     */
    public float scale = 1f;
    public float objectScale;
    public float originalLeft;
    public float maxWidth;
    public float maxHeight;

    /**
     * Copies every field; a field added to this class must be added here too.
     */
    public PDFPatch clonePatch() {
        PDFPatch clone = new PDFPatch();
        clone.page = page;
        clone.position = position;
        clone.pdfWidth = pdfWidth;
        clone.pdfHeight = pdfHeight;
        clone.patchWidth = patchWidth;
        clone.patchHeight = patchHeight;
        clone.left = left;
        clone.top = top;
        clone.orientation = orientation;
        clone.scale = scale;
        clone.objectScale = objectScale;
        clone.originalLeft = originalLeft;
        clone.maxWidth = maxWidth;
        clone.maxHeight = maxHeight;
        return clone;
    }
}
