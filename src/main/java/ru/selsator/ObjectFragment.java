/*
 * Shows one gallery image and, if present, its title, both read from the "image" JSON argument.
 * Picasso loads the picture from the base URL, the preview prefix and the image's file name.
 */
package ru.selsator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/*
This fragment shows an image.
 */
public class ObjectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(R.layout.swipe_galley_image, container, false);
        Bundle args = getArguments();

        try {
            JSONObject image = new JSONObject(args.getString("image", "{}"));
            DownloadableImageView imageView = (DownloadableImageView) rootView.findViewById(R.id.vacancyImage);
            // isNull is true both for a missing key and for JSON null, so no load is started in
            // either case.
            if (!image.isNull("image")) {
                // The URL is a plain concatenation: the baseUrl resource, then the prefix_preview
                // resource, then the "name" field (empty if absent).
                Picasso.with(getContext())
                        .load(getString(R.string.baseUrl) +
                                getString(R.string.prefix_preview) +
                                image.optJSONObject("image").optString("name", ""))
                        .into(imageView);
            }
            // The title view is filled only when the title is present and non-empty; otherwise it
            // keeps its layout text.
            if (!image.isNull("title") && !image.optString("title", "").isEmpty()) {
                TextView imageTitle = (TextView) rootView.findViewById(R.id.imageTitle);
                if (imageTitle != null) {
                    imageTitle.setText(image.optString("title", getString(R.string.image)));
                }
            }
        } catch (JSONException ignored) {
        }

        return rootView;
    }
}
