/*
 * Serves as the shared base screen. onCreate inflates a common layout with a toolbar, a content
 * frame and an optional navigation drawer. onResume rebuilds the drawer menu from the current user
 * each time the screen comes back, and registers two broadcast receivers that onPause removes
 * again. One receiver resends queued offline resumes when the network returns; the other reloads
 * the resume list fragment on a user-change broadcast. trySaveResume either posts a resume to the
 * server or queues it in the application's offline map, and on success it sends that same
 * user-change broadcast, which refreshes whichever screen is resumed.
 */
package ru.selsator;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selsator.analytics.YandexAnalytics;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {

    /**
     * Log tag for this class; verifyStoragePermissions logs the result of its permission check
     * under it.
     */
    public static final String TAG = "qqq";
    /**
     * Set by casting getApplication() in onCreate. Every drawer handler and the resume save path
     * read and write shared state through it, so it must be set before onResume runs.
     */
    BaseApplication baseApplication;
    // основная ViewGropup content
    ViewGroup contentFrame;

    String customTitle = "";
    /**
     * Each toolbar flag is a distinct single bit (1, 2, 4, 8, 16, 32), so several can be
     * OR-combined into one int. For example, FILTER | SHARE gives 0x03. onCreate passes HOME on
     * its own.
     */
    public static final int FILTER = 0x01; // flag for filter button
    public static final int SHARE = 0x02; // flag for share button
    public static final int FAVORITE = 0x04; // flag for favorite button
    public static final int HOME = 0x08; // flag for home button
    public static final int LOGO = 0x10; // flag for logo button
    public static final int RESET = 0x20; // flag for reset button

    /**
     * Looked up in onCreate and may be null when the layout has no R.id.toolbar, which is why
     * initialization is guarded.
     */
    CustomToolbarLayout toolbar;

    LayoutInflater layoutInflater;
    ScrollView sv;

    // DrawerLayout for left sideBar
    DrawerLayout myDrawerLayout;
    // ActionBarDrawerToggle for left sideBar
    ActionBarDrawerToggle myDrawerToggle;

    /**
     * May be null if the layout has no snack bar container; onResume hides it only when it exists.
     */
    ViewGroup snackLayout;

    /**
     * Taken from the launching intent's extra of the same name. The login and registration drawer
     * buttons set that extra to true. With it set, onBackPressed starts MainActivity before
     * finishing instead of only finishing.
     */
    boolean returnToMainActivity = false;

    Context contextThemeWrapper;
    /**
     * Both receivers are created and registered in onResume and unregistered and nulled in
     * onPause. Each is therefore non-null only while the activity is resumed.
     */
    BroadcastReceiver userChangeReceiver, networkStateReceiver;

    int totalCount = 0;

    public BaseActivity() {
        contextThemeWrapper = getBaseContext();
    }

    /**
     * Does anything only on API 23 and later, where dangerous permissions are granted at runtime.
     * It checks only write access, but when that is missing it requests both read and write
     * together with request code 1. The caller's onRequestPermissionsResult receives that code.
     */
    public static void verifyStoragePermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write permission
            String[] PERMISSIONS_STORAGE = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Log.i(TAG, "verifyStoragePermissions: " + permission);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        1
                );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared layout must be set before any of the findViewById calls below, because it
        // supplies the toolbar, drawer, content frame and snack bar views.
        setContentView(R.layout.activity_base);

        layoutInflater = getLayoutInflater();

        baseApplication = (BaseApplication) getApplication();

        toolbar = (CustomToolbarLayout) findViewById(R.id.toolbar);
        if(toolbar != null)
            toolbar.initToolbar("", HOME);

        // Defaults to false when the extra is absent, so a plain back press just finishes the
        // activity.
        returnToMainActivity = getIntent().getBooleanExtra("returnToMainActivity", false);

        // основная ViewGroup content
        contentFrame = (ViewGroup) findViewById(R.id.content_frame);

        // Find our drawer view
        myDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is optional. Without it myDrawerToggle stays null, and onOptionsItemSelected
        // and onConfigurationChanged both check for that.
        if (myDrawerLayout != null) {
            myDrawerToggle = new ActionBarDrawerToggle(
                    this,  /* host Activity */
                    myDrawerLayout,         /* DrawerLayout object */
                    R.string.open_menu,  /* "open drawer" description */
                    R.string.close_menu  /* "close drawer" description */
            ) {
                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view) {
                    // Makes the options menu be prepared again so it matches the drawer's new
                    // state.
                    invalidateOptionsMenu();
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();
                    // Hides the soft keyboard when the drawer opens so it does not cover the menu.
                    Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), getBaseContext());
                }
            };

            myDrawerLayout.addDrawerListener(myDrawerToggle);

            // Brings the toolbar's drawer indicator in line with the drawer's current open or
            // closed state. This matters after a restore, when the drawer may already be open.
            myDrawerToggle.syncState();

        }

        // Empties the content frame so that views added afterwards are its only children.
        contentFrame.removeAllViews();

        snackLayout = (ViewGroup) findViewById(R.id.snackBarLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A press on the home button first goes to the drawer toggle, which consumes it when it
        // opens or closes the drawer. Otherwise, for example when there is no drawer, the press is
        // handled as a back press.
        if(item.getItemId() == android.R.id.home) {
            if(myDrawerToggle != null) {
                if (myDrawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
            }

            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if(myDrawerToggle != null)
            myDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides any keyboard left over from the previous screen on every return to this one.
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), this);

        if(snackLayout != null)
            snackLayout.setVisibility(View.GONE);

        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Recomputes the shared online flag on every connectivity broadcast. trySaveResume
                // reads this flag to choose between posting and queuing.
                baseApplication.isOnline = Util.isOnline(getBaseContext(), true);
                if(baseApplication.isOnline && baseApplication.offlineResumes.size() > 0) {
                    // trySaveResume sees isOnline as true here and touches offlineResumes only
                    // in its reply, which comes after this loop, so iterating the map while
                    // resending is allowed. Each resume leaves the queue and its stored copy
                    // when the server has saved it; one whose request is still out is not sent
                    // again, and the others wait for the next resend.
                    for(String key : baseApplication.offlineResumes.keySet()) {
                        ResumeModel resume = baseApplication.offlineResumes.get(key);
                        // Set.add returns false when the key is already in offlineResumesSending.
                        // That is how a resume with a request still in flight is skipped.
                        // trySaveResume's reply removes the key again.
                        if(resume != null && baseApplication.offlineResumesSending.add(key)) {
                            trySaveResume(resume);
                        }
                    }
                }
            }
        };
        IntentFilter filterNetwork = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This registration is balanced by unregisterReceiver in onPause, so broadcasts reach this
        // activity only while it is resumed.
        registerReceiver(networkStateReceiver, filterNetwork);

        userChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refreshes the resume list fragment whenever a user-change broadcast arrives,
                // including the one trySaveResume sends after a save.
                onLoadUser();
            }
        };
        IntentFilter filter = new IntentFilter(BaseApplication.CHANGE_USER);
        registerReceiver(userChangeReceiver, filter);

        // The whole drawer menu below is rebuilt on every resume. Changes made on other screens,
        // such as login, logout, new favorites or calls, therefore appear as soon as the user
        // comes back here.
        LinearLayoutCompat authUserAvatarBlock = (LinearLayoutCompat) myDrawerLayout.findViewById(R.id.authUserAvatarBlock);
        if(baseApplication.user.isAuth()) {
            authUserAvatarBlock.setVisibility(View.VISIBLE);

            String avatar = baseApplication.user.optString("avatar");
            String name = baseApplication.user.optString("name", "");
            String email = baseApplication.user.optString("login", "");

            DownloadableCircleImageView avatarView = (DownloadableCircleImageView)authUserAvatarBlock.findViewById(R.id.avatarView);

            // The avatar value is a path joined to baseUrl; an empty value hides the image view.
            if(!avatar.isEmpty()) {
                avatarView.setVisibility(View.VISIBLE);
                avatarView.downloadImage(getString(R.string.baseUrl) + avatar);
            } else {
                avatarView.setVisibility(View.GONE);
            }

            AppCompatTextView userName = (AppCompatTextView) authUserAvatarBlock.findViewById(R.id.userName);
            // The label is the name followed by ", " and the login when a login is present,
            // otherwise just the name. With no name the label is hidden.
            if(!name.isEmpty()) {
                String str;
                if(!email.isEmpty())
                    str = name + ", " + email;
                else
                    str = name;

                userName.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.VISIBLE);
                userName.setText(str);
            } else {
                userName.setVisibility(View.GONE);
            }
        } else {
            authUserAvatarBlock.setVisibility(View.GONE);
        }

        AppCompatTextView responseCount = (AppCompatTextView) myDrawerLayout.findViewById(R.id.responseVacanciesLeftMenuCount);
        // The count is formatted with the default locale's grouping separator, so 1234 becomes
        // "1,234" in an English locale. A count of zero or a missing key hides the row and clears
        // its text.
        int responseTotalCount = baseApplication.user.optInt("responsesCount", 0);
        View responseWrapper = myDrawerLayout.findViewById(R.id.responseVacanciesLeftMenuButtonWrapper);
        if(responseTotalCount > 0) {
            responseCount.setText(String.format(Locale.getDefault(),"%,d", responseTotalCount));
            responseWrapper.setVisibility(View.VISIBLE);
        } else {
            responseWrapper.setVisibility(View.GONE);
            responseCount.setText("");
        }

        RelativeLayout newSearch = (RelativeLayout) myDrawerLayout.findViewById(R.id.newSearchLeftMenuButton);
        newSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before starting MainActivity, this replaces the shared search filter with a
                // fresh one. FLAG_ACTIVITY_CLEAR_TOP then brings an existing MainActivity to the
                // front and removes the activities above it.
                myDrawerLayout.closeDrawer(GravityCompat.START);
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                baseApplication.advancedSearch = new SearchFilter();
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        RelativeLayout vacanciesByCategoriesButton = (RelativeLayout) myDrawerLayout.findViewById(R.id.vacanciesByCategoryLeftMenuButton);
        vacanciesByCategoriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), CategoryListActivity.class);
                startActivity(i);
                myDrawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        // Favorites
        Integer[] favorites = baseApplication.user.getFavorites();

        View wrapperFavoriteCount = myDrawerLayout.findViewById(R.id.favoriteVacanciesLeftMenuWrapper);
        AppCompatTextView favoriteCount = (AppCompatTextView) myDrawerLayout.findViewById(R.id.favoriteVacanciesLeftMenuCount);
        if(favorites != null && favorites.length > 0) {
            wrapperFavoriteCount.setVisibility(View.VISIBLE);
            favoriteCount.setText(String.format(Locale.getDefault(),"%,d", favorites.length));
            RelativeLayout favoritesButton = (RelativeLayout) myDrawerLayout.findViewById(R.id.favoriteVacanciesLeftMenuButton);
            favoritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), FavoritesActivity.class);
                    startActivity(i);
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        } else {
            wrapperFavoriteCount.setVisibility(View.GONE);
            favoriteCount.setText("");
        }

        // Calls history
        Integer[] callsHistoryIds = baseApplication.getCallsHistoryIds();

        View wrapperCallsHistoryCount = myDrawerLayout.findViewById(R.id.callsHistoryLeftMenuWrapper);
        AppCompatTextView callsHistoryCount = (AppCompatTextView) myDrawerLayout.findViewById(R.id.callsHistoryLeftMenuCount);
        if(callsHistoryIds != null && callsHistoryIds.length > 0) {
            wrapperCallsHistoryCount.setVisibility(View.VISIBLE);
            callsHistoryCount.setText(String.format(Locale.getDefault(),"%,d", callsHistoryIds.length));
            RelativeLayout callsHistoryButton = (RelativeLayout) myDrawerLayout.findViewById(R.id.callsHistoryLeftMenuButton);
            callsHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), CallsHistoryActivity.class);
                    startActivity(i);
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        } else {
            wrapperCallsHistoryCount.setVisibility(View.GONE);
            callsHistoryCount.setText("");
        }

        // Responses
        if(baseApplication.user.optInt("responsesCount", 0) > 0) {
            RelativeLayout responseButton = (RelativeLayout) myDrawerLayout.findViewById(R.id.responseVacanciesLeftMenuButton);
            responseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), ResponsesActivity.class);
                    startActivity(i);
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        }

        // Company views
        View wrapperCompanyViews = myDrawerLayout.findViewById(R.id.companyViewsLeftMenuButtonWrapper);

        // The row appears when either the total or the new view count is positive. Its label shows
        // only new views as "+N", so 3 new views give "+3". A positive total with zero new views
        // leaves the label empty.
        if(baseApplication.user.optInt("companyViewsCount", 0) > 0 || baseApplication.user.optInt("companyNewViewsCount", 0) > 0) {
            wrapperCompanyViews.setVisibility(View.VISIBLE);
            RelativeLayout companyViewsButton = (RelativeLayout) wrapperCompanyViews.findViewById(R.id.companyViewsLeftMenuButton);
            companyViewsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), CompanyViewsActivity.class);
                    startActivity(i);
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
            AppCompatTextView companyViewsCount = (AppCompatTextView) wrapperCompanyViews.findViewById(R.id.companyViewsLeftMenuCount);
            if(baseApplication.user.optInt("companyNewViewsCount", 0) > 0) {
                companyViewsCount.setText(String.format(Locale.getDefault(),"+%d", baseApplication.user.optInt("companyNewViewsCount", 0)));
            } else {
                companyViewsCount.setText("");
            }
        } else {
            wrapperCompanyViews.setVisibility(View.GONE);
        }

        View wrapperDialogsList = myDrawerLayout.findViewById(R.id.dialogsListLeftMenuButtonWrapper);

        // The dialogs row is available only to an authenticated user; anyone else gets it hidden.
        if(baseApplication.user != null && baseApplication.user.isAuth()) {
            RelativeLayout dialogListButton = (RelativeLayout) wrapperDialogsList.findViewById(R.id.dialogsListLeftMenuButton);
            dialogListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), DialogsListActivity.class);
                    startActivity(i);
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });

            wrapperDialogsList.setVisibility(View.VISIBLE);
        } else {
            wrapperDialogsList.setVisibility(View.GONE);
        }

        View loginLeftMenuButton = myDrawerLayout.findViewById(R.id.loginLeftMenuButton);
        View registrationLeftMenuButton = myDrawerLayout.findViewById(R.id.registrationLeftMenuButton);

        // Login and registration are offered only to a non-authenticated user. Both pass
        // returnToMainActivity so that leaving those screens with back lands in MainActivity.
        if(baseApplication.user != null && !baseApplication.user.isAuth()) {
            loginLeftMenuButton.setVisibility(View.VISIBLE);
            registrationLeftMenuButton.setVisibility(View.VISIBLE);

            loginLeftMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(baseApplication.user != null) {
                        try {
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            intent.putExtra("returnToMainActivity", true);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });

            registrationLeftMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(baseApplication.user != null) {
                        try {
                            Intent intent = new Intent(getBaseContext(), UserRegisterActivity.class);
                            intent.putExtra("returnToMainActivity", true);
                            startActivity(intent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        } else {
            loginLeftMenuButton.setVisibility(View.GONE);
            registrationLeftMenuButton.setVisibility(View.GONE);
        }

        View logoutLeftMenuButton = myDrawerLayout.findViewById(R.id.logoutLeftMenuButton);
        View settingsWrapperLeftMenuButton = myDrawerLayout.findViewById(R.id.settingsLeftMenuButtonWrapper);

        if(baseApplication.user != null && baseApplication.user.isAuth()) {
            logoutLeftMenuButton.setVisibility(View.VISIBLE);
            logoutLeftMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(baseApplication.user != null) {
                        // Logs the user out and empties both the in-memory and the stored search
                        // history. It then returns to MainActivity with CLEAR_TOP so screens
                        // opened under the old session are removed from the stack.
                        baseApplication.user.logout();
                        baseApplication.searchHistory = new ArrayList<>();
                        Util.putStringInLocalStorage("searchHistory", "", baseApplication);

                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });

            // Settings, like logout, are shown only to an authenticated user and are hidden
            // together with logout otherwise.
            settingsWrapperLeftMenuButton.setVisibility(View.VISIBLE);
            View settingsLeftMenuButton = myDrawerLayout.findViewById(R.id.settingsLeftMenuButton);
            settingsLeftMenuButton.setVisibility(View.VISIBLE);
            settingsLeftMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(baseApplication.user != null) {
                        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                        startActivity(intent);
                    }
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        } else {
            settingsWrapperLeftMenuButton.setVisibility(View.GONE);
            logoutLeftMenuButton.setVisibility(View.GONE);
        }

        // Resume List
        RelativeLayout resumeListButton = (RelativeLayout) myDrawerLayout.findViewById(R.id.resumeListLeftMenuButton);
        View wrapperResumeList = myDrawerLayout.findViewById(R.id.resumeListLeftMenuButtonWrapper);

        // Only an authenticated user sees the resume list row and gets its click listener.
        if(baseApplication.user != null && baseApplication.user.isAuth()) {
            if(baseApplication.user.isAuth()) {
                wrapperResumeList.setVisibility(View.VISIBLE);
            } else {
                wrapperResumeList.setVisibility(View.GONE);
            }

            resumeListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), ResumeListActivity.class);
                    startActivity(i);
                    myDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });
        } else {
            wrapperResumeList.setVisibility(View.GONE);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // If either unregister call throws, both fields are still set to null, so the next
        // onResume registers a fresh pair.
        try {
            if (networkStateReceiver != null) {
                unregisterReceiver(networkStateReceiver);
                networkStateReceiver = null;
            }
            if (userChangeReceiver != null) {
                unregisterReceiver(userChangeReceiver);
                userChangeReceiver = null;
            }
        } catch(Exception ex) {
            networkStateReceiver = null;
            userChangeReceiver = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the activity leaves the screen, so it does not stay open over
        // the next one.
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), getBaseContext());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both branches finish this activity. With the flag set, MainActivity is first brought to
        // the top with CLEAR_TOP and without a transition animation.
        if(returnToMainActivity) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            finish();
        } else {
            finish();
        }

        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), getBaseContext());
    }

    /**
     * Check user resume
     * if exists - load resume grid
     */
    public void onLoadUser() {
        // Only layouts that contain the resume_list_fragment container react. Each call puts a new
        // ResumeListFragment in place of the old one, so it reloads from the current application
        // state. commitAllowingStateLoss does not throw if the state has already been saved.
        View resumeListFragment = findViewById(R.id.resume_list_fragment);
        if(resumeListFragment != null) {
            if(baseApplication.user != null && baseApplication.user.isAuth()) {
                resumeListFragment.setVisibility(View.VISIBLE);

                FragmentManager sfm = getSupportFragmentManager();
                FragmentTransaction transaction = sfm.beginTransaction();
                transaction.replace(R.id.resume_list_fragment, new ResumeListFragment());
                transaction.commitAllowingStateLoss();
            } else {
                resumeListFragment.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a resume to the server when online, or queues and persists it when offline. Either way
     * it stores the model in the shared resumes map under its current id.
     */
    void trySaveResume(final ResumeModel model) {
        // get resumeId
        String resumeId = model.optString("id", "0");

        // A missing id or "0" means the resume has no id yet. It gets the local key "new-" plus
        // the current time in milliseconds, which is written back into the model so later saves
        // and the offline queue reuse the same key.
        if(resumeId.equals("0")) {
            resumeId = "new-" + Calendar.getInstance().getTimeInMillis();
            try {
                model.put("id", resumeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Keeps the local key so the reply can find and replace the entries stored under it.
        final String oldResumeId = resumeId;
        // id sent to the server: empty for resumes not yet created there
        final String postResumeId;
        final boolean isNewResume;

        // A "new-" key or a number of zero or less counts as new, and the server receives an empty
        // id. For example, "new-…" gives isNewResume true and an empty postResumeId. "42" gives
        // false and posts to a URL ending in "/create/42".
        if(resumeId.startsWith("new-") || Integer.parseInt(resumeId) <= 0) {
            isNewResume = true;
            postResumeId = "";
        } else {
            isNewResume = false;
            postResumeId = resumeId;
        }


        HashMap<String, String> postParams = new HashMap<>();

        postParams.put("_fio[name]", model.optString("firstName", ""));
        postParams.put("_fio[secondName]", model.optString("middleName", ""));
        postParams.put("_fio[sureName]", model.optString("sureName", ""));

        postParams.put("id", postResumeId);

        // Each simple field is always sent, as an empty string when the model lacks it, so the
        // form always carries every key.
        String [] simpleFields = {
                "avatarUpload", "geoplace_id", "birthday", "gender", "position",
                "pay_sum", "education_id",
                "skills", "wishes", "details", "worktime", "marital_status", "child_status",
                "language_skills", "computer_use_level", "car", "read_for_trips",
                "employment_level", "show_type" };

        for(String key : simpleFields) {
            postParams.put(key, model.optString(key, ""));
        }

        // Arrays of scalars are flattened into indexed keys. For example, categories [3, 7]
        // becomes "categories[0]"="3" and "categories[1]"="7". A missing or empty array adds no
        // keys.
        String [] fieldsArrays = {
                "geoplaces", "categories", "driving_license", "social_status" };

        for(String key : fieldsArrays) {
            JSONArray postFields = model.optJSONArray(key);
            if(postFields != null && postFields.length() > 0) {
                for(int i = 0; i < postFields.length(); i++) {
                    postParams.put(key + "[" + i + "]", postFields.optString(i, ""));
                }
            }
        }

        // Each object element is sent as its JSON text under key[i]. Elements that are not objects
        // are skipped, which leaves a gap in the indices.
        String [] fieldsJSONArray = {
                "experience", "education", "courses", "recommendations", "phoneNumbers" };

        for(String key : fieldsJSONArray) {
            JSONArray postFields = model.optJSONArray(key);
            if(postFields != null && postFields.length() > 0) {
                for(int i = 0; i < postFields.length(); i++) {
                    JSONObject obj = postFields.optJSONObject(i);
                    if(obj != null) {
                        postParams.put(key + "[" + i + "]", obj.toString());
                    }
                }
            }
        }

        // Sends only the country part of the default locale, such as "RU", not the language.
        postParams.put("locale", Locale.getDefault().getCountry());

        // The same flag is what the network receiver updates, so a resume queued while offline is
        // sent by that receiver once connectivity returns.
        if(baseApplication.isOnline) {
            new AsyncJSONObjectLoader(getString(R.string.baseUrl) + "/rest/resume/create/" + postResumeId, baseApplication, postParams, "POST", new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject object) {
                    // The key is released on every reply, successful or not, so a failed send can
                    // be retried at the next resend.
                    baseApplication.offlineResumesSending.remove(oldResumeId);
                    // A reply counts as saved only when it carries an id other than "0". On a null
                    // or id-less reply the resume stays under its local key, and a queued one is
                    // sent again at the next resend.
                    if(object != null && !object.optString("id", "0").equals("0")) {
                        try {
                            if(isNewResume) {
                                YandexAnalytics.sendEventNewResumeCreated();
                            }
                            // On success the entry is moved from the local key to the server's id,
                            // using a new ResumeModel built from the reply.
                            baseApplication.resumes.remove(oldResumeId);
                            baseApplication.resumes.put(object.optString("id", "0"), new ResumeModel(object.toString(), baseApplication));
                            // The stored queue is rewritten only when this resume was actually
                            // queued, which avoids a needless write for direct saves.
                            if(baseApplication.offlineResumes.remove(oldResumeId) != null) {
                                Util.putStringInLocalStorage("offlineResumes", Util.HashMapToJSONArray(baseApplication.offlineResumes).toString(), BaseActivity.this);
                            }

                            // This broadcast reaches userChangeReceiver in any resumed
                            // BaseActivity, whose onLoadUser reloads the resume list with the
                            // re-keyed entry.
                            Intent i = new Intent(BaseApplication.CHANGE_USER);
                            sendBroadcast(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).execute();
        } else  {
            // Queued offline resumes are persisted as a JSON array so the queue survives a
            // restart. They are not added to offlineResumesSending, so the next resend picks them
            // up.
            baseApplication.offlineResumes.put(resumeId, model);
            Util.putStringInLocalStorage("offlineResumes", Util.HashMapToJSONArray(baseApplication.offlineResumes).toString(), BaseActivity.this);
        }

        // Runs in both branches. A model that got a "new-" key above is listed locally right away
        // under that key.
        baseApplication.resumes.put(resumeId, model);
    }

    void clearSearchHistory() {

        // Local history is cleared before the server request, so it is empty on this device even
        // if the request fails.
        Util.putStringInLocalStorage("searchHistory", "", this);

        baseApplication.searchHistory = new ArrayList<>();

        // send request to server
        new AsyncJSONObjectLoader(getString(R.string.baseUrl) + "/rest/search/clearSearchHistory", baseApplication, new AsyncJSONObjectLoader.JSONObjectListener() {

            @Override
            public void onLoadJSONObject(JSONObject object) {
                // The reply's content is not examined. The history views are removed whenever the
                // current layout has them; layouts without the header or list simply return.
                View searchHistoryHeader = findViewById(R.id.searchHistoryHeader);
                if(searchHistoryHeader == null)
                    return;

                ViewGroup searchHistory = (ViewGroup) searchHistoryHeader.findViewById(R.id.searchHistory);
                if(searchHistory == null)
                    return;

                searchHistory.removeAllViews();
                searchHistoryHeader.setVisibility(View.GONE);
            }
        }).execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps every base context with Calligraphy so views inflated by this activity use the
        // fonts that library is configured with.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
