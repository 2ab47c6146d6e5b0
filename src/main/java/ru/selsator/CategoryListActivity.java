/*
 * Shows one level of a category tree of vacancies and moves deeper on tap. onCreate reads the
 * category id, title and total count from the starting intent, builds the list and an optional
 * "all vacancies" row, then calls loadData. loadData first shows any cached JSON for this screen,
 * then always requests the category list from the server, caches a non-empty answer and replaces
 * the adapter contents. A tap at the root (category id 0) opens another instance of this activity
 * for the chosen category; a tap inside a category opens VacanciesByCategoryActivity filtered to
 * the chosen subcategory.
 */
package ru.selsator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListActivity  extends BaseActivity {

    TextView textView;
    /**
     * Total vacancy count shown in the "all vacancies" label: -2 when the intent carries no such
     * extra, and -1 when the tapped parent item had no count_total.
     */
    int categoryTotalCount = 0;

    /**
     * 0 means the root list; a positive id selects that category's children and changes both the
     * request URL and what a tap opens.
     */
    private int categoryId = 0;
    private CategoryListAdapter categoryListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View leftMenuButton = findViewById(R.id.vacanciesByCategoryLeftMenuButton);
        if(leftMenuButton != null){
            leftMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        Intent intent = getIntent();
        customTitle = intent.getStringExtra("customTitle");
        categoryId = intent.getIntExtra("categoryId", 0);
        categoryTotalCount = intent.getIntExtra("categoryTotalCount", -2);

        View fragment_view = layoutInflater.inflate(R.layout.fragment_caregory_list, contentFrame);

        View allVacanciesInCategory = fragment_view.findViewById(R.id.allVacanciesInCategory);

        if(allVacanciesInCategory != null){

            // The row is only shown inside a category, where it opens every vacancy of that
            // category; at the root it is hidden. For example, categoryId 5 with a count of 120
            // shows the label followed by " (120)".
            if(categoryId > 0){
                allVacanciesInCategory.setVisibility(View.VISIBLE);

                textView = (TextView) allVacanciesInCategory.findViewById(R.id.allVacanciesInCategoryLabel);
                if(textView != null){
                    textView.setText(getString(R.string.all_vacancies_in_category) + " (" + categoryTotalCount + ")");
                }

                allVacanciesInCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CategoryListActivity.this, VacanciesByCategoryActivity.class);
                        intent.putExtra("parentCategoryId", categoryId > 0 ? categoryId : Integer.MAX_VALUE);
                        intent.putExtra("categoryId", categoryId);
                        intent.putExtra("customTitle", customTitle);
                        startActivity(intent);
                    }
                });
            } else {
                allVacanciesInCategory.setVisibility(View.GONE);
            }
        }

        ListView categoryList = (ListView)fragment_view.findViewById(R.id.category_list);
        categoryListAdapter = new CategoryListAdapter(new ArrayList<JSONObject>(), this);
        categoryList.setAdapter(categoryListAdapter);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                JSONObject selectedItem = null;
                // Only enabled positions are looked up, so a tap on a disabled row leaves
                // selectedItem null and does nothing.
                if(categoryListAdapter.isEnabled(position)){
                    selectedItem = categoryListAdapter.getItem(position);
                }

                if(selectedItem != null){

                    try {
                        // The id arrives as a string; a missing or non-numeric id makes parseInt
                        // throw, the catch below swallows it, and the tap is ignored.
                        int chosenCategoryId = Integer.parseInt(selectedItem.optString("id", ""));

                        Intent intent;


                        // Inside a category the chosen subcategory becomes a one-element
                        // "category" filter for the vacancy list, with the current category kept
                        // as parent; at the root the tap instead drills down into another category
                        // list.
                        if(categoryId > 0){
                            SearchFilter filter = new SearchFilter();
                            filter.put("category", new Integer[] { chosenCategoryId });

                            intent = new Intent(CategoryListActivity.this, VacanciesByCategoryActivity.class);
                            intent.putExtra("parentCategoryId", categoryId);
                            intent.putExtra("searchFilter", filter.toString());
                        } else {
                            intent = new Intent(CategoryListActivity.this, CategoryListActivity.class);
                        }

                        // These extras are shared by both targets and match the extras that
                        // onCreate of this class reads back.
                        intent.putExtra("categoryTotalCount", selectedItem.optInt("count_total", -1));
                        intent.putExtra("categoryId", chosenCategoryId);
                        intent.putExtra("customTitle", selectedItem.optString("name", ""));
                        startActivity(intent);

                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });


        // Called last, after the adapter exists, because loadData writes into categoryListAdapter.
        loadData();
    }

    @Override
    public void onResume(){
        super.onResume();

        if(toolbar != null){
            // An empty or missing title falls back to the generic vacancy bank heading, which
            // happens at the root when no customTitle extra was passed.
            if(customTitle != null && !customTitle.isEmpty()){
                toolbar.initToolbar(customTitle, FILTER);
            } else {
                toolbar.initToolbar(getString(R.string.vacancy_bank), getString(R.string.best_vacancies), 0);
            }
        }

    }

    public void loadData(){

        // For example, categoryId 17 requests baseUrl + "/rest/category/17", while 0 requests
        // "/rest/category".
        String categoryUrl =
                getString(R.string.baseUrl) +
                        "/rest/category" +  (categoryId > 0 ? "/" + Integer.toString(categoryId) : "");

        // Cache entry keyed by getHashCode. An empty string means nothing is cached yet, and in
        // that case the progress dialog is shown while online instead.
        String recentResults = Util.getStringFromLocalStorage(getHashCode(),baseApplication);

        final ProgressDialog progressDialog = new ProgressDialog(this);

        if(!recentResults.isEmpty()){
            List<JSONObject> categoryList = fillFromJSONString(recentResults);
            categoryListAdapter.setCategoryItemList(categoryList);
            categoryListAdapter.notifyDataSetChanged();
        } else if(Util.isOnline(this, false)){
            progressDialog.setMessage(getString(R.string.category_list_loading));
            progressDialog.show();
        }

        // The request runs even when cached data was displayed, so the list is refreshed in the
        // background.
        AsyncJSONObjectLoader listViewLoaderTask = new AsyncJSONObjectLoader(
                categoryUrl,
                baseApplication,
                new AsyncJSONObjectLoader.JSONObjectListener() {
                    @Override
                    public void onLoadJSONObject(JSONObject result) {

                        String response = result.toString();
                        List<JSONObject> categoryList = fillFromJSONString(response);

                        // Only non-empty results are cached and displayed, so an empty or
                        // unparsable reply never overwrites earlier data. The alert appears only
                        // when nothing at all is on screen.
                        if(categoryList.size() > 0){
                            Util.putStringInLocalStorage(getHashCode(), response, baseApplication);
                            categoryListAdapter.setCategoryItemList(categoryList);
                            categoryListAdapter.notifyDataSetChanged();
                        } else if(categoryListAdapter.getCount() == 0){
                            Util.getAndShowReturnToMainAlert(getString(R.string.no_connection_to_server), getString(R.string.no_category_list_try_later), CategoryListActivity.this);
                        }

                        // Dismissed in every branch, including when the dialog was never shown.
                        progressDialog.dismiss();
                    }
                }
        );
        listViewLoaderTask.execute();
    }

    /**
     * Cache key derived from the title, not the category id: "CategoryList:" plus customTitle,
     * hashed to a decimal string. A null title therefore gives the key of "CategoryList:null", and
     * two categories with the same name share one entry.
     */
    String getHashCode(){
        String result = "CategoryList:" + customTitle;
        return Integer.toString(result.hashCode());
    }

    /**
     * Copies the "items" array of a JSON object string into a list. A parse error or a missing
     * "items" key is caught and yields an empty list; if an element is not an object, the list
     * keeps only the elements before it.
     */
    List<JSONObject> fillFromJSONString(String jsonString){

        List<JSONObject> result = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("items");

            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.getJSONObject(i));
                }
            }

        } catch(Exception e){
            e.printStackTrace();
        }

        return result;
    }

}
