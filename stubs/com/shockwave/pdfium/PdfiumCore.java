/*
 * Stand-in for PdfiumAndroid's PdfiumCore (com.shockwave.pdfium): the served AAR runs only
 * Android-built native code, so this one opens documents with Apache PDFBox and draws a page with
 * PDFBox's renderer (java.awt) into the android.graphics.Bitmap it is given.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

public class PdfiumCore {
    public PdfiumCore(Context ctx) {
    }

    /** Reads the whole document; the descriptor is closed afterwards. */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new PdfDocument(PDDocument.load(in));
        }
    }

    public PdfDocument newDocument(byte[] data) throws IOException {
        return new PdfDocument(PDDocument.load(data));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        doc.document.getPage(pageIndex);
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return (int) pageSize(doc, index)[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return (int) pageSize(doc, index)[1];
    }

    /** Draws the page, scaled to drawSizeX × drawSizeY on white, at (startX, startY) of the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) throws IOException {
        float[] size = pageSize(doc, pageIndex);
        BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(java.awt.Color.WHITE);
        g.clearRect(0, 0, drawSizeX, drawSizeY);
        new PDFRenderer(doc.document).renderPageToGraphics(pageIndex, g, drawSizeX / size[0], drawSizeY / size[1]);
        g.dispose();

        int width = Math.min(drawSizeX, bitmap.getWidth() - startX);
        int height = Math.min(drawSizeY, bitmap.getHeight() - startY);
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, startX, startY, width, height);
    }

    public void closeDocument(PdfDocument doc) throws IOException {
        doc.document.close();
    }

    /** Width and height in points of the page as shown, that is its crop box turned by its rotation. */
    private static float[] pageSize(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 == 0) {
            return new float[]{box.getWidth(), box.getHeight()};
        }
        return new float[]{box.getHeight(), box.getWidth()};
    }
}
