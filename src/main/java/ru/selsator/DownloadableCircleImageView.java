/*
 * Circular image view that fills itself from a URL through Picasso; a null URL leaves the current
 * image unchanged.
 */
package ru.selsator;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class DownloadableCircleImageView extends CircleImageView {
    public DownloadableCircleImageView(Context context) {
        super(context);
    }

    public DownloadableCircleImageView(Context context, AttributeSet attrs) {
        // The two-argument form delegates with a default style of 0.
        super(context, attrs, 0);
    }

    public DownloadableCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void downloadImage(String url) {
        if (url != null) {
            // Picasso fetches the image asynchronously and sets it into this view.
            Picasso.with(getContext()).load(url).into(this);
        }
    }
}
