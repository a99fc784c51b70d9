/*
 * Stand-in for the code-scanner library's DecodeCallback (com.budiyev.android.codescanner), which
 * no registry serves: told of each code the scanner decodes.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
