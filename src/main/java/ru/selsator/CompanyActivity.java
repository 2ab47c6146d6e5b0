/*
 * Shows a company card loaded from the server and a button leading to that company's vacancies.
 * onCreate takes the company id string from the intent, wires the button, starts the request, and
 * places the inflated layout inside a new ScrollView that replaces the content frame. The
 * request's callback fills the card and renames the toolbar. onResume reuses the last known name,
 * so the title stays correct when the activity comes back after the load.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

public class CompanyActivity extends BaseActivity {

    SelfFilledCompanyLinearLayout companyCardView;
    View companyLayout;
    String companyName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default title until the server returns a name; onResume also reads it.
        companyName = getString(R.string.company);

        Intent intent = getIntent();
        final String companyId = intent.getStringExtra("companyId");

        companyLayout = layoutInflater.inflate(R.layout.vacancy_search_fragment_wrapper, null);

        companyCardView = (SelfFilledCompanyLinearLayout)companyLayout.findViewById(R.id.companyWrapper);

        View companyVacanciesButton = companyLayout.findViewById(R.id.companyVacanciesButton);

        if(companyVacanciesButton != null){
            companyVacanciesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(CompanyActivity.this, CompanyVacanciesActivity.class);
                    intent.putExtra("companyId", companyId);

                    startActivity(intent);

                }
            });

        }


        // get company card from API
        String objectUrl = getString(R.string.baseUrl) + "/rest/vacancy/company/" + companyId;

        // The response holds the card under a "company" key. A null result or a missing key leaves
        // the card empty and the title unchanged.
        AsyncJSONObjectLoader companyLoader = new AsyncJSONObjectLoader(objectUrl, baseApplication,
                new AsyncJSONObjectLoader.JSONObjectListener() {
                    @Override
                    public void onLoadJSONObject(JSONObject result) {

                        if(result != null){

                            JSONObject company = result.optJSONObject("company");

                            if(company != null){
                                companyCardView.fillLayout(company);

                                // The toolbar is also set here because onResume may already have
                                // run with the default name before the answer arrives.
                                companyName = company.optString("name", getString(R.string.company));

                                if(toolbar != null){
                                    toolbar.initToolbar(companyName, 0);
                                }

                            }
                        }
                    }
                }
        );
        companyLoader.execute();



        sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        sv.addView(companyLayout);
        // Clears whatever the base layout put in the frame, so only the scroll view remains.
        contentFrame.removeAllViews();
        contentFrame.addView(sv);
    }

    @Override
    public void onResume(){
        super.onResume();

        if(toolbar != null){
            toolbar.initToolbar(companyName, 0);
        }


    }

}
