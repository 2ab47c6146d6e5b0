/*
 * Turns a dialog's message maps into list rows. getView picks the outgoing or incoming row layout
 * from the map's isMyMessage string and lets that row fill itself from the map. The constructor
 * borrows the inflater of the BaseActivity it receives.
 */
package ru.selsator;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

class DialogAdapter extends ArrayAdapter<TreeMap> {

    private LayoutInflater layoutInflater;

    DialogAdapter(ArrayList<TreeMap> treeMaps, Context context){
        // The built-in layout is passed only to satisfy ArrayAdapter; getView inflates its own
        // rows.
        super(context, android.R.layout.simple_list_item_1, treeMaps);
        layoutInflater = ((BaseActivity) context).layoutInflater;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        SelfFilledDialogMessageLinearLayout view = (SelfFilledDialogMessageLinearLayout) convertView;
        TreeMap treeMap = getItem(position);
        if (treeMap == null) {
            return view;
        }
        if (treeMap.containsKey("isMyMessage")) {
            // parseBoolean is true only for "true", in any letter case; every other value gives
            // the incoming layout.
            if (Boolean.parseBoolean((String) treeMap.get("isMyMessage"))) {
                //Outgoing message
                view = (SelfFilledDialogMessageLinearLayout) layoutInflater.inflate(R.layout.dialog_message_out, null);
            } else {
                //Incoming message
                view = (SelfFilledDialogMessageLinearLayout) layoutInflater.inflate(R.layout.dialog_message_in, null);
            }
            view.fillLayout(treeMap);
        }
        return view;
    }
}
