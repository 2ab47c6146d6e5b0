/*
 * Loads an image from a URL into an ImageView and keeps a string-encoded copy in local storage
 * under a hash of the URL. onPreExecute shows the stored copy when it decodes, then cancels the
 * task. Otherwise doInBackground downloads, decodes and stores the bitmap, and onPostExecute shows
 * it.
 */
package ru.selsator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
    private String imageUrl;
    Context context;

    /**
     * imageUrl is the URL that execute is given too: onPreExecute looks the cache up under it
     * before doInBackground runs.
     */
    DownloadImageTask(ImageView bmImage, Context context, String imageUrl) {
        this.bmImage = bmImage;
        this.context = context;
        this.imageUrl = imageUrl;
    }

    /**
     * The key is the decimal String.hashCode of "BitImage:" plus the URL, so it can be negative.
     * Reads and writes both go through here so they match.
     */
    static String getHashCode(String url) {
        String imageKey = "BitImage:" + url;
        return Integer.toString(imageKey.hashCode());
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        imageUrl = urls[0];
        Bitmap mIcon = null;
        // Any failure ends the attempt silently. If it comes before decoding, null is returned and
        // onPostExecute sets that on the view.
        try {
            InputStream in = new URL(urls[0]).openStream();
            mIcon = BitmapFactory.decodeStream(in);
            in.close();

            String stringBitMap = Util.BitMapToString(mIcon);
            if (!stringBitMap.isEmpty()) {
                Util.putStringInLocalStorage(getHashCode(urls[0]), stringBitMap, context);
            }
        } catch (Exception e) {
        }
        return mIcon;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        bmImage.setImageBitmap(result);
        bmImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPreExecute() {
        String imageHashCode = getHashCode(imageUrl);
        String imageString = Util.getStringFromLocalStorage(imageHashCode, context);
        if (!imageString.isEmpty()) {
            Bitmap bitMap = Util.StringToBitMap(imageString);
            if (bitMap != null) {
                onPostExecute(bitMap);
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // cached image is not replaced by a second result.
                cancel(true);
            }
        }
    }
}
