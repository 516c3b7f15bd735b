/*
 * Opens one page file and draws regions of its pages into bitmaps for the reader. The constructor
 * decides from the path ending whether the file is a PDF or an image, and records the page count
 * and the first page's size. drawPage and drawPageToScale render patches, and getPageLinks reads
 * link annotations. The open PDF document is the shared state: open loads it on demand, onDestroy
 * closes it, and the synchronized methods keep drawing, link reading and closing from overlapping.
 */
package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.artifex.mupdfdemo.LinkInfo;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDAction;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import com.tom_roush.pdfbox.pdmodel.interactive.action.PDActionURI;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's access to one page file: a PDF (drawn by pdfbox-android) or a PNG/JPEG page
 * background (one page). Sizes are those of the first page, in PDF points or image pixels.
 * onDestroy closes the PDF; a later call opens it again, so a core kept by its caller stays usable.
 */
public class PDFCore {

    private final String path;
    private final boolean image;
    private PDDocument document;
    private int pageCount;
    private float width;
    private float height;

    PDFCore(String path) throws IOException {
        this.path = path;
        // Any path not ending in "pdf" (case ignored) is treated as an image and read through
        // BitmapFactory.
        this.image = !path.toLowerCase().endsWith("pdf");
        if (image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read here: outWidth and outHeight are filled without decoding
            // pixels, and a non-positive width means the file could not be read as an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0) {
                throw new IOException("Not an image: " + path);
            }
            pageCount = 1;
            width = options.outWidth;
            height = options.outHeight;
        } else {
            pageCount = open().getNumberOfPages();
            PDRectangle size = pageSize(document.getPage(0));
            width = size.getWidth();
            height = size.getHeight();
        }
    }

    private PDDocument open() throws IOException {
        // Loads the document once and reuses it; after onDestroy has set it to null, the next call
        // reopens the file from path.
        if (document == null) {
            document = PDDocument.load(new File(path));
        }
        return document;
    }

    /** The crop box as shown, its sides swapped for pages turned a quarter. */
    private static PDRectangle pageSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        // A page turned 90 or 270 degrees reports its unturned crop box, so the sides are swapped;
        // for example, a 612 x 792 box at rotation 90 is shown as 792 x 612.
        return page.getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    public int countPages() {
        return pageCount;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Draws the patch of patchW x patchH at left/top of the page scaled to fullW x fullH, on white.
     * Returns null when the page cannot be drawn.
     */
    public synchronized Bitmap drawPage(int page, int fullW, int fullH, int left, int top, int patchW, int patchH) {
        if (page < 0 || page >= pageCount || fullW <= 0 || fullH <= 0 || patchW <= 0 || patchH <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Shifting the canvas by the patch offset puts the patch's top left at the bitmap's
        // origin, and whatever the full-size drawing puts outside patchW x patchH falls off the
        // bitmap.
        canvas.translate(-left, -top);
        try {
            if (image) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at a lower resolution when the target is much smaller. A 2000 x 1500
                // image drawn at 500 x 375 gives round(4) and round(4), so a sample size of 4. The
                // matrix below then stretches whatever size comes back to exactly fullW x fullH.
                options.inSampleSize = Math.max(1, Math.min(Math.round(width / fullW), Math.round(height / fullH)));
                Bitmap source = BitmapFactory.decodeFile(path, options);
                if (source == null) {
                    return null;
                }
                Matrix matrix = new Matrix();
                matrix.setScale(fullW / (float) source.getWidth(), fullH / (float) source.getHeight());
                canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
                source.recycle();
            } else {
                PDRectangle size = pageSize(open().getPage(page));
                Paint white = new Paint();
                white.setColor(Color.WHITE);
                // The x and y scales are taken separately from the turned page size, so the page
                // fills fullW x fullH even when that shape differs from the page's.
                new PDFRenderer(document).renderPageToGraphics(page, white, canvas,
                        fullW / size.getWidth(), fullH / size.getHeight());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /** Draws the whole page as large as fits in w x h, keeping its shape. */
    public Bitmap drawPageToScale(int page, int w, int h) {
        float scale = Math.min(w / width, h / height);
        int fullW = Math.round(width * scale);
        int fullH = Math.round(height * scale);
        return drawPage(page, fullW, fullH, 0, 0, fullW, fullH);
    }

    /** The page's link annotations, in points from the page's top left. */
    public synchronized LinkInfo[] getPageLinks(int page) {
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        if (!image && page >= 0 && page < pageCount) {
            try {
                PDPage pdPage = open().getPage(page);
                // PDF y grows upward from the bottom, so subtracting from the crop box top gives
                // distances from the top; for example, top 792 and a link from y 700 to 720 become
                // top 72 and bottom 92.
                float pageTop = pdPage.getCropBox().getUpperRightY();
                for (PDAnnotation annotation : pdPage.getAnnotations()) {
                    if (annotation instanceof PDAnnotationLink) {
                        PDAnnotationLink link = (PDAnnotationLink) annotation;
                        PDRectangle rect = link.getRectangle();
                        PDAction action = link.getAction();
                        // A GoTo action's destination is used first, otherwise the link's own. The
                        // target is -1 without a page destination, and uri is null unless the
                        // action opens a URI.
                        PDDestination destination = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                        int target = destination instanceof PDPageDestination ? ((PDPageDestination) destination).retrievePageNumber() : -1;
                        String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                        links.add(new LinkInfo(rect.getLowerLeftX(), pageTop - rect.getUpperRightY(),
                                rect.getUpperRightX(), pageTop - rect.getLowerLeftY(), target, uri));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    /**
     * This shares the lock with drawPage and getPageLinks, so the document is not closed in the
     * middle of a render. Setting it to null lets open reload it later.
     */
    public synchronized void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            document = null;
        }
    }
}
