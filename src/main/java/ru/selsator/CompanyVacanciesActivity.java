/*
 * Lists one company's vacancies by hosting a VacancySearchFragment with checkForItems set, pointed
 * at the company's vacancy endpoint as a path relative to the base URL. The toolbar always shows
 * the generic company title, because companyName is never changed.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class CompanyVacanciesActivity extends BaseActivity {

    String companyName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        companyName = getString(R.string.company);

        Intent intent = getIntent();
        String companyIdString = intent.getStringExtra("companyId");


        Fragment fragment;
        fragment = new VacancySearchFragment();
        Bundle args = new Bundle();


        args.putString("listUrl", "/rest/vacancy/company/" + companyIdString);
        args.putBoolean("checkForItems", true);
        fragment.setArguments(args);

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss avoids the exception that commit would throw if the activity
        // state had already been saved.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();

    }

    @Override
    public void onResume(){
        super.onResume();

        if(toolbar != null){
            toolbar.initToolbar(companyName, 0);
        }


    }

}
