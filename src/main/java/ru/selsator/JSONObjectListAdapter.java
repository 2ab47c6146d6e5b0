/*
 * Feeds a JSON array of objects to a list through ArrayAdapter with the stock simple_list_item_1
 * layout. addPortion appends further batches to the same list.
 */
package ru.selsator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

class JSONObjectListAdapter extends ArrayAdapter<JSONObject> {

    LayoutInflater layoutInflater;

    JSONObjectListAdapter(JSONArray jsonArray, Context context) {

        // The array is converted to a list first, because ArrayAdapter holds a list of objects.
        super(context, android.R.layout.simple_list_item_1, Util.JSONArrayToArrayList(jsonArray));

        // The context must be a BaseActivity, or the cast throws.
        layoutInflater = ((BaseActivity) context).layoutInflater;
    }

    /**
     * Добавляет порцию данных в адаптер
     *
     * @param jsonArray - порция данных
     */
    void addPortion(JSONArray jsonArray) {

        // New items go after the existing ones; earlier items are kept.
        addAll(Util.JSONArrayToArrayList(jsonArray));
    }

    @Override
    public JSONObject getItem(int position) {

        // Для "неактивного" пункта списка возвращается пустой объект
        if (!isEnabled(position))
            return new JSONObject();

        return super.getItem(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }
}
