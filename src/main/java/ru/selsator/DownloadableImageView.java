/*
 * Plain ImageView that fills itself from a URL through Picasso.
 */
package ru.selsator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class DownloadableImageView extends ImageView {
    public DownloadableImageView(Context context) {
        super(context);
    }

    public DownloadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void downloadImage(String url) {
        // Unlike the circle variant, this passes the URL to Picasso without a null check; the load
        // is asynchronous.
        Picasso.with(getContext()).load(url).into(this);
    }
}
