/*
 * Stand-in for PdfiumAndroid's PdfDocument (com.shockwave.pdfium): the served AAR runs only
 * Android-built native code, so this one holds an Apache PDFBox document instead.
 */
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {
    final PDDocument document;

    PdfDocument(PDDocument document) {
        this.document = document;
    }
}
