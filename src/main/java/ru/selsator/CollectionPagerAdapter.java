/*
 * Creates one ObjectFragment per entry of a JSON array of images. Each page receives its entry as
 * a JSON string under the "image" argument and uses the entry's "title" as its page title. Entries
 * that are not objects get a fragment without arguments and an empty title.
 */
package ru.selsator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.json.JSONArray;

class CollectionPagerAdapter extends FragmentStatePagerAdapter {

    private JSONArray images = new JSONArray();

    CollectionPagerAdapter(JSONArray images, FragmentManager fm) {
        super(fm);
        this.images = images;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new ObjectFragment();

        if(images.optJSONObject(i) != null) {

            Bundle args = new Bundle();
            args.putString("image", images.optJSONObject(i).toString());
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return images.length();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return images.optJSONObject(position) != null ? images.optJSONObject(position).optString("title", "") : "";
    }

}
