/*
 * Stand-in for the code-scanner library's CodeScanner (com.budiyev.android.codescanner), which no
 * registry serves. The real one decodes barcodes from the camera; this one has no camera, so its
 * preview shows nothing and it never decodes a code.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

public class CodeScanner {
    private DecodeCallback decodeCallback;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startPreview() {
    }

    public void releaseResources() {
    }
}
