/*
 * Shows the details of one vacancy and the actions on it. onCreate inflates the layout and reads
 * the vacancy from the intent. It takes either a full JSON string, which fills the views at once,
 * or just an id; with no usable id it starts MainActivity. Each onResume calls loadData, which
 * hides the content, shows the progress bar, fetches the vacancy by id and hands it to
 * fillViewWithVacancyData. That method fills every section and, only if nothing threw, swaps the
 * progress bar back for the content. The vacancyId field ties these steps together: the request
 * URL, the favorite button and the phones fragment all read it.
 */
package ru.selsator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.selsator.analytics.YandexAnalytics;

public class VacancyActivity extends BaseActivity {
    /**
     * Stays "0" until the intent supplies an id or a vacancy; it is also parsed as an int for the
     * favorite button.
     */
    private String vacancyId = "0";
    private View vacancyLayout;
    private ProgressBar progressBar;
    private View scrollLayout;
    /**
     * Set only when the intent carries the whole vacancy; loadData never updates it, so the
     * toolbar title comes from the intent's copy.
     */
    private JSONObject vacancyJSON;
    AppCompatButton responseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With contentFrame given as the root, the layout is attached to it and contentFrame
        // itself is returned, so lookups through vacancyLayout search the whole content frame.
        vacancyLayout = layoutInflater.inflate(
            R.layout.activity_vacancy,
            contentFrame
        );

        // Found before the intent's vacancy fills the views, which swaps them at its end.
        progressBar = (ProgressBar) vacancyLayout.findViewById(R.id.progressBar);
        responseButton = (AppCompatButton) vacancyLayout.findViewById(R.id.responseButton);
        scrollLayout = vacancyLayout.findViewById(R.id.scrollLayout);

        Intent intent = getIntent();
        // The view event is sent on every creation, before the intent is parsed.
        YandexAnalytics.sendEventViewVacancy();

        try {
            String vacancyString = intent.getStringExtra("vacancyString");

            // Without a vacancy string only the id is known, and the views stay empty until
            // loadData in onResume fills them.
            if (vacancyString == null || vacancyString.isEmpty()) {
                vacancyId = intent.getStringExtra("vacancyId");

                // A null or "0" id leaves nothing to load, so MainActivity is started with
                // FLAG_ACTIVITY_CLEAR_TOP.
                if (vacancyId == null || vacancyId.equals("0")) {
                    Intent mainActivityIntent = new Intent(this, MainActivity.class);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainActivityIntent);
                }
            } else {
                // The passed vacancy is shown right away; its id (default "0") is still kept,
                // because onResume reloads it from the server.
                vacancyJSON = new JSONObject(vacancyString);
                vacancyId = vacancyJSON.optString("id", "0");
                fillViewWithVacancyData(vacancyJSON);
            }
        } catch (Exception e) {
            // Malformed JSON is only printed; the activity stays open with whatever the views
            // held.
            e.printStackTrace();
        }
    }

    public void loadData(){
        // Done before each request, so every resume shows the spinner until the fetched vacancy
        // has filled the views.
        progressBar.setVisibility(View.VISIBLE);
        scrollLayout.setVisibility(View.GONE);

        // For vacancyId "42" the URL is baseUrl followed by "/rest/vacancy/42".
        String url = getString(R.string.baseUrl) + "/rest/vacancy/" + vacancyId;

        AsyncJSONObjectLoader asyncJSONObjectLoader = new AsyncJSONObjectLoader(
            url,
            baseApplication,
            new AsyncJSONObjectLoader.JSONObjectListener() {
                @Override
                public void onLoadJSONObject(JSONObject item) {
                    // A failed load (an empty item) leaves the progress bar showing.
                    if (item.length() > 0) {
                        fillViewWithVacancyData(item);
                    }
                }
            }
        );

        asyncJSONObjectLoader.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // needScrollToTop is an app-wide flag, cleared only after a scroll happens, so it stays
        // set if the scroll view is not found.
        if (baseApplication.needScrollToTop) {
            // The same scrollLayout view found in onCreate, here cast to ScrollView to reset its
            // position.
            ScrollView scrollView = (ScrollView) vacancyLayout.findViewById(R.id.scrollLayout);

            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
                baseApplication.needScrollToTop = false;
            }
        }

        // Runs on every resume, the first one after onCreate included, so the vacancy is fetched
        // again whenever the activity returns to the foreground.
        loadData();

        // The toolbar is set here only when the vacancy came in the intent; a vacancy opened by id
        // gets no title from this call.
        if (toolbar != null && vacancyJSON != null) {
            toolbar.initToolbar(vacancyJSON.optString("name", ""),
                    vacancyJSON.optString("companyName", ""),
                    0);
        }
    }

    /**
     * Each lookup is guarded against a missing view. Most optional sections are only ever made
     * visible, and a later vacancy without them does not hide them again. Photos, location,
     * response rows and the response button are set either way. Any exception is printed and ends
     * the method early, leaving the progress bar shown and the content hidden.
     */
    private void fillViewWithVacancyData(final JSONObject vacancy) {
        // A missing isShow counts as false, which swaps the salary for the "not actual" text and
        // hides the response button.
        final boolean isShow = vacancy.optBoolean("isShow", false);

        try {
            HorizontalScrollView photoGuideFrameScroller =
                    (HorizontalScrollView) findViewById(R.id.photoGuideFrameScroller);
            LinearLayoutCompat photoGuideFrame = null;

            if (photoGuideFrameScroller != null) {
                photoGuideFrame =
                        (LinearLayoutCompat) photoGuideFrameScroller.findViewById(R.id.photoGuideFrame);
            }

            if (photoGuideFrame != null) {
                // Cleared first so that a reload does not add the previews a second time.
                photoGuideFrame.removeAllViews();

                // isPhotoShowed is accepted either as a positive number or as true, and the photos
                // array must be present and non-empty.
                if ((vacancy.optInt("isPhotoShowed", 0) > 0 ||
                        vacancy.optBoolean("isPhotoShowed", false)) &&
                        !vacancy.isNull("photos") &&
                        vacancy.optJSONArray("photos").length() > 0) {
                    final JSONArray photos = vacancy.optJSONArray("photos");

                    for (int i = 0; i < photos.length(); i++) {
                        final JSONObject photo = photos.optJSONObject(i);

                        // A photo is skipped unless it has an image object with a non-empty name.
                        if (photo != null &&
                                !photo.isNull("image") &&
                                !photo.optJSONObject("image").optString("name", "").isEmpty()) {
                            LinearLayoutCompat photoGuideLayout =
                                    (LinearLayoutCompat) layoutInflater.inflate(
                                            R.layout.preview_vacancy_image,
                                            null
                                    );

                            if (photoGuideLayout != null) {
                                DownloadableImageView imageView =
                                        (DownloadableImageView) photoGuideLayout.findViewById(R.id.vacancyImage);

                                // The preview is loaded from the uploads preview path and resized
                                // to 130 by 90, center-cropped.
                                Picasso.with(getBaseContext()).
                                        load(getString(R.string.baseUrl) + "/images/uploads/preview/" +
                                                photo.optJSONObject("image").optString("name", "")).
                                        resize(130, 90).
                                        centerCrop().
                                        into(imageView);

                                // position indexes the full photos array, not the count of added
                                // previews, so skipped entries do not shift which image the
                                // gallery opens.
                                final int position = i;

                                photoGuideLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(VacancyActivity.this, SwipeGalleryActivity.class);
                                        intent.putExtra("imagesString", photos.toString());
                                        intent.putExtra("currentPosition", position);
                                        startActivity(intent);
                                    }
                                });

                                photoGuideFrame.addView(photoGuideLayout);
                            }
                        }
                    }

                    // The scroller is non-null here, because photoGuideFrame can only be found
                    // through it.
                    photoGuideFrameScroller.setVisibility(View.VISIBLE);
                } else {
                    photoGuideFrameScroller.setVisibility(View.GONE);
                }
            }

            AppCompatImageView image = (AppCompatImageView) findViewById(R.id.favoriteButtonIcon);

            if (image != null) {
                // vacancyId "42" becomes 42; a non-numeric id makes parseInt throw into the catch
                // at the end.
                Util.setFavoriteButton(image, Integer.parseInt(vacancyId), baseApplication);
            }

            View shareButton = findViewById(R.id.shareButton);

            if (shareButton != null) {
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        // The shared text is the public page link, baseUrl followed by "/vacancy/"
                        // and the id, for example "/vacancy/42".
                        sharingIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                getString(R.string.baseUrl) + "/vacancy/" + vacancy.optString("id", "0")
                        );
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                    }
                });
            }

            TextView name = (TextView) findViewById(R.id.name);

            if (name != null) {
                name.setText(vacancy.optString("name", ""));
            }

            String salary = vacancy.optString("salaryHtml", "");

            if (!isShow) {
                salary = getString(R.string.not_actual);
            }

            // When isShow is false the salary text is never empty, so the not-actual text is
            // always shown.
            if (!salary.isEmpty()) {
                TextView salaryTextView = (TextView) findViewById(R.id.salary);

                if (salaryTextView != null) {
                    salaryTextView.setText(Util.fromHtml(salary));
                    salaryTextView.setVisibility(View.VISIBLE);
                }
            }

            String publicDateTime = vacancy.optString("publicDateTime", "");

            if (!publicDateTime.isEmpty()) {
                TextView publicTime = (TextView) findViewById(R.id.publicTime);

                if (publicTime != null) {
                    publicTime.setText(publicDateTime);
                    publicTime.setVisibility(View.VISIBLE);
                }
            }

            String hint = vacancy.optString("hint", "");

            if (!hint.isEmpty()) {
                TextView hintTextView = (TextView) findViewById(R.id.hint);

                if (hintTextView != null) {
                    hintTextView.setText(hint);
                    hintTextView.setVisibility(View.VISIBLE);
                }
            }

            View companyNameButton = findViewById(R.id.companyNameButton);

            // The company page opens only when anonymous starts with "0"; any other value, or a
            // missing one, leaves the button without a listener.
            if (companyNameButton != null && vacancy.optString("anonymous", "").startsWith("0")) {
                companyNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VacancyActivity.this, CompanyActivity.class);
                        intent.putExtra("companyId", vacancy.optString("companyId", "0"));
                        startActivity(intent);
                    }
                });
            }

            TextView companyName = (TextView) findViewById(R.id.companyName);

            if (companyName != null) {
                companyName.setText(vacancy.optString("companyName", ""));
            }

            DownloadableImageView logo = (DownloadableImageView) findViewById(R.id.logo);

            if (logo != null) {
                // The logo is fetched only when the company object has a non-empty logoUrl, which
                // is taken as relative to baseUrl.
                JSONObject company = vacancy.optJSONObject("company");

                if (company != null) {
                    String logoUrl = company.optString("logoUrl", "");

                    if (!logoUrl.isEmpty()) {
                        logo.downloadImage(getString(R.string.baseUrl) + logoUrl);
                    }
                }
            }

            String description = vacancy.optString("description", "");

            if (!description.isEmpty()) {
                TextView descriptionTextView = (TextView) findViewById(R.id.description);

                if (descriptionTextView != null) {
                    descriptionTextView.setText(Util.fromHtml(description));
                    descriptionTextView.setVisibility(View.VISIBLE);
                }
            }

            // The wrapper opens MapActivity with the whole vacancy; an empty location hides it.
            String workLocation = vacancy.optString("work_location", "");
            View locationWrapper = findViewById(R.id.locationWrapper);

            if (!workLocation.isEmpty()) {
                TextView locationTextView = (TextView) findViewById(R.id.location);

                if (locationTextView != null) {
                    locationTextView.setText(workLocation);
                }

                if (locationWrapper != null) {
                    locationWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(VacancyActivity.this, MapActivity.class);
                            intent.putExtra("vacancyString", vacancy.toString());
                            startActivity(intent);
                        }
                    });

                    locationWrapper.setVisibility(View.VISIBLE);
                }
            } else {
                locationWrapper.setVisibility(View.GONE);
            }

            JSONArray responseResumes = vacancy.optJSONArray("responseResumes");
            LinearLayoutCompat responseResumesPlaceHolder =
                    (LinearLayoutCompat) findViewById(R.id.responseResumesPlaceHolder);

            if (responseResumesPlaceHolder != null) {
                // Cleared and hidden on each fill so rows do not pile up over reloads; it is shown
                // again as soon as one row is added.
                responseResumesPlaceHolder.removeAllViews();
                responseResumesPlaceHolder.setVisibility(View.GONE);

                if (responseResumes != null && responseResumes.length() > 0) {
                    // Declared outside the loop, so its value carries from one row to the next.
                    boolean isResponseTextFilled = false;

                    for (int i = 0; i < responseResumes.length(); i++) {
                        LinearLayoutCompat layout = (LinearLayoutCompat) layoutInflater.inflate(
                            R.layout.response_date_item,
                            null
                        );

                        if (layout != null) {
                            AppCompatTextView responseText = (AppCompatTextView) layout.findViewById(R.id.responseText);
                            JSONObject responseResume = responseResumes.optJSONObject(i);
                            String text = "";

                            if (responseResume != null) {
                                // Time in seconds, matching responseTimestamp; 86400 is one day.
                                // With now at 1000000 the cutoff is 913600, so 950000 is
                                // highlighted and 900000 is not; a missing timestamp (0) never is.
                                Long nowTimestamp = (System.currentTimeMillis() / 1000L);

                                // Highlight responses sent within the last 24 hours
                                if (responseResume.optLong("responseTimestamp", 0) > 0 &&
                                    responseResume.optLong("responseTimestamp", 0) > (nowTimestamp - 86400)) {
                                    layout.setBackgroundResource(R.color.colorSmoothGreen);
                                }

                                isResponseTextFilled = true;
                                // The row is a bold line naming the resume's position, then the
                                // response date on a new line.
                                text = "<b>Отправлено резюме " + responseResume.optString("position") + "</b><br>" +
                                    responseResume.optString("responseDate");
                            }

                            if (responseText != null) {
                                responseText.setText(Util.fromHtml(text));
                            } else {
                                isResponseTextFilled = false;
                            }

                            if (isResponseTextFilled) {
                                responseResumesPlaceHolder.addView(layout);
                                responseResumesPlaceHolder.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            String qualification = vacancy.optString("qualification", "");

            // The label and its text appear together, and only when the field is non-empty; the
            // same holds for duties and conditions below.
            if (!qualification.isEmpty()) {
                TextView qualificationTextView = (TextView) findViewById(R.id.qualification);

                if (qualificationTextView != null) {
                    qualificationTextView.setText(Util.fromHtml(qualification));
                    qualificationTextView.setVisibility(View.VISIBLE);
                }

                View qualificationLabel = findViewById(R.id.qualificationLabel);

                if (qualificationLabel != null) {
                    qualificationLabel.setVisibility(View.VISIBLE);
                }
            }

            String duties = vacancy.optString("duties", "");

            if (!duties.isEmpty()) {
                TextView dutiesTextView = (TextView) findViewById(R.id.duties);

                if (dutiesTextView != null) {
                    dutiesTextView.setText(Util.fromHtml(duties));
                    dutiesTextView.setVisibility(View.VISIBLE);
                }

                View dutiesLabel = findViewById(R.id.dutiesLabel);

                if (dutiesLabel != null) {
                    dutiesLabel.setVisibility(View.VISIBLE);
                }
            }

            String conditions = vacancy.optString("conditions", "");

            if (!conditions.isEmpty()) {
                TextView conditionsTextView = (TextView) findViewById(R.id.conditions);

                if (conditionsTextView != null) {
                    conditionsTextView.setText(Util.fromHtml(conditions));
                    conditionsTextView.setVisibility(View.VISIBLE);
                }

                View conditionsLabel = findViewById(R.id.conditionsLabel);

                if (conditionsLabel != null) {
                    conditionsLabel.setVisibility(View.VISIBLE);
                }
            }

            JSONObject contact = vacancy.optJSONObject("contact");

            if (contact != null) {
                // The post is appended after a comma, so name "X" and post "Y" give "X, Y". The
                // contact is shown whenever the result is non-empty.
                String contactText = contact.optString("name", "");

                String post = contact.optString("post", "");

                if (!post.isEmpty()) {
                    contactText = contactText + ", " + post;
                }

                if (!contactText.isEmpty()) {
                    TextView contactTextView = (TextView) findViewById(R.id.contact);

                    if (contactTextView != null) {
                        contactTextView.setText(contactText);
                        contactTextView.setVisibility(View.VISIBLE);
                    }

                    View contactLabel = findViewById(R.id.contactLabel);

                    if (contactLabel != null) {
                        contactLabel.setVisibility(View.VISIBLE);
                    }
                }

                // The phones fragment is replaced in its container on each fill and receives the
                // phones JSON and the current vacancyId.
                View phonesListFragmentView = findViewById(R.id.phones_list_fragment);

                if (phonesListFragmentView != null) {
                    JSONArray phones = contact.optJSONArray("phones");

                    if (phones != null && phones.length() > 0) {
                        phonesListFragmentView.setVisibility(View.VISIBLE);
                        Bundle bundle = new Bundle();
                        PhonesListFragment phonesListFragment = new PhonesListFragment();

                        bundle.putString("phones", phones.toString());
                        bundle.putString("vacancyId", vacancyId);
                        phonesListFragment.setArguments(bundle);

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        fragmentTransaction.replace(
                            R.id.phones_list_fragment,
                            phonesListFragment
                        ).commitAllowingStateLoss();
                    }
                }
            }

            // Only a shown vacancy can be answered.
            if (responseButton != null) {
                if (isShow) {
                    responseButton.setVisibility(View.VISIBLE);

                    responseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent;

                            // A logged-in user goes straight to UserResponseActivity. Otherwise
                            // LoginActivity opens, and UserResponseActivity and the vacancy are
                            // left in baseApplication's return fields.
                            if (baseApplication.user.isAuth()) {
                                intent = new Intent(VacancyActivity.this, UserResponseActivity.class);
                                intent.putExtra("vacancyString", vacancy.toString());
                            } else {
                                intent = new Intent(VacancyActivity.this, LoginActivity.class);
                                intent.putExtra("returnToMainActivity", false);
                                Bundle returnBundle = new Bundle();
                                returnBundle.putString("vacancyString", vacancy.toString());
                                baseApplication.returnBundle = returnBundle;
                                baseApplication.returnActivityClass = UserResponseActivity.class;
                            }

                            startActivity(intent);
                        }
                    });
                } else {
                    responseButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the swap below, so a failed fill keeps the spinner in place of
            // partly filled content.
            return;
        }

        // Reached only when every section above was filled without an exception.
        progressBar.setVisibility(View.GONE);
        scrollLayout.setVisibility(View.VISIBLE);
    }
}
