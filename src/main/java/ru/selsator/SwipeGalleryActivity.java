/*
 * Full-screen image gallery. It reads a JSON array of images and a start position from the
 * launching intent and pages through them with a ViewPager backed by CollectionPagerAdapter. A
 * missing, empty or unparsable image list sends the user to MainActivity and closes this screen.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONException;

public class SwipeGalleryActivity extends FragmentActivity {

    CollectionPagerAdapter mCollectionPagerAdapter;
    ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_swipe_gallery);

        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        Intent intent = getIntent();
        String imagesString = intent.getStringExtra("imagesString");
        // Defaults to the first image when no position is passed.
        int currentPosition =intent.getIntExtra("currentPosition", 0);
        if (imagesString != null && !imagesString.isEmpty()) {
            try {
                JSONArray imagesJSON = new JSONArray(imagesString);
                mCollectionPagerAdapter = new CollectionPagerAdapter(imagesJSON, getSupportFragmentManager());
                mViewPager = (ViewPager) findViewById(R.id.pager);
                mViewPager.setAdapter(mCollectionPagerAdapter);
                // The second argument asks for a smooth scroll to the start page.
                mViewPager.setCurrentItem(currentPosition, true);
            } catch (JSONException e) {
                returnToMain();
            }
        } else {
            returnToMain();
        }
    }

    private void returnToMain() {
        Intent mainPage = new Intent(this, MainActivity.class);
        // Calling finish after startActivity takes the gallery off the back stack, so pressing
        // back does not return to it.
        startActivity(mainPage);
        finish();
    }
}
