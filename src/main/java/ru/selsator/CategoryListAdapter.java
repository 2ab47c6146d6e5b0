/*
 * Renders category JSON objects as rows with a name and a locale-formatted total count. The
 * activity swaps in new data through setCategoryItemList, so getCount, getItem and getView read
 * the categoryItemList field rather than the list held by ArrayAdapter, which stays the one passed
 * to the constructor.
 */
package ru.selsator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

class CategoryListAdapter extends ArrayAdapter<JSONObject> {

    private List<JSONObject> categoryItemList;
    private LayoutInflater layoutInflater;

    CategoryListAdapter(List<JSONObject> list, Context context) {

        super(context, android.R.layout.simple_list_item_1, list);

        this.categoryItemList = list;
        // Requires the context to be a BaseActivity; any other context throws ClassCastException
        // here.
        this.layoutInflater = ((BaseActivity) context).layoutInflater;
    }

    @Override
    public int getCount() {
        return (categoryItemList != null) ? categoryItemList.size() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        return (categoryItemList != null) ? categoryItemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (categoryItemList != null && categoryItemList.get(position) != null) ? categoryItemList.get(position).hashCode() : 0;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.category_list_item, null);
        }

        JSONObject category = categoryItemList.get(position);


        AppCompatTextView categoryName = (AppCompatTextView) convertView.findViewById(R.id.category_name);
        categoryName.setText(category.optString("name", ""));

        AppCompatTextView categoryCountTotal = (AppCompatTextView) convertView.findViewById(R.id.category_count_total);
        // Formats with the grouping separators of the device locale, so 12345 becomes "12,345"
        // under an English locale; a missing count shows 0.
        categoryCountTotal.setText(String.format(Locale.getDefault(),"%,d", category.optInt("count_total", 0)));


        return convertView;
    }

    /**
     * Removes the first element from the passed list itself before adopting it, so that entry is
     * never displayed. The list must contain at least one element or remove(0) throws, and callers
     * call notifyDataSetChanged afterwards.
     */
    void setCategoryItemList(List<JSONObject> updatedCategoryItemList){
        updatedCategoryItemList.remove(0);
        this.categoryItemList = updatedCategoryItemList;
    }
}
