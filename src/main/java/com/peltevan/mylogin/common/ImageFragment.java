/*
 * Displays one picture picked by the arguments: a bitmap already in the bundle is shown at once,
 * otherwise a background task downloads the "uri" address and either decodes it as an image or
 * saves it to the cache and renders page one of it as a PDF.
 */
package com.peltevan.mylogin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.peltevan.mylogin.R;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows one picture: the bitmap passed as "imagebitmap", or the image at the "uri" address, or,
 * with "type" "pdf", the first page of the PDF at that address.
 */
public class ImageFragment extends Fragment {

    private ImageView imageView;

    /**
     * A null bundle is simply not set, yet onCreateView reads the arguments, so callers pass one.
     */
    public static ImageFragment newInstance(Bundle args) {
        ImageFragment fragment = new ImageFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        imageView = (ImageView) view.findViewById(R.id.image);

        // The bitmap is checked first, so it wins even when "uri" or "type" is given too.
        if (getArguments().getParcelable("imagebitmap") != null) {
            getActivity().setTitle(getString(R.string.photo));
            imageView.setImageBitmap((Bitmap) getArguments().getParcelable("imagebitmap"));
        } else if ("pdf".equals(getArguments().getString("type"))) {
            getActivity().setTitle(getString(R.string.pdf_document));
            new LoadImageTask(getActivity(), true).execute(getArguments().getString("uri"));
        } else {
            // A missing type means an image.
            getActivity().setTitle(getString(R.string.photo));
            new LoadImageTask(getActivity(), false).execute(getArguments().getString("uri"));
        }

        return view;
    }

    /**
     * An inner class, so the task reaches the imageView of the fragment that started it.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        private boolean pdf;

        LoadImageTask(Context context, boolean pdf) {
            this.context = context;
            this.pdf = pdf;
        }

        /**
         * On any failure the task returns null and the view stays empty.
         */
        protected Bitmap doInBackground(String... urls) {
            try {
                InputStream in = new URL(urls[0]).openStream();
                if (!pdf) {
                    // decodeStream gives null for data it cannot decode, which also leaves the
                    // view empty.
                    return BitmapFactory.decodeStream(in);
                }

                // Pdfium reads from a file descriptor, so the document is saved to the cache
                // first.
                File file = new File(context.getCacheDir(), "image_fragment.pdf");
                // Every download reuses one cache file name, so each PDF overwrites the last one.
                OutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                // Copies up to 8192 bytes per read until read stops returning data.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();

                PdfiumCore pdfiumCore = new PdfiumCore(context);
                PdfDocument pdfDocument = pdfiumCore.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                // Page 0 is opened before its size is read and before it is rendered.
                pdfiumCore.openPage(pdfDocument, 0);
                int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
                int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);
                // The size is in PDF points used as pixels: a 612 by 792 point page gives a 612 by
                // 792 pixel bitmap.
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
                pdfiumCore.closeDocument(pdfDocument);
                return bitmap;
            } catch (Exception e) {
                // Concatenating with "" turns a null message into the text "null".
                Log.e("ImageFragment", "" + e.getMessage());
                return null;
            }
        }

        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the UI thread, so the view can be set here; a null result
            // removes any image shown.
            imageView.setImageBitmap(result);
        }
    }
}
