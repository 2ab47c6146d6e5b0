/*
 * Runs the resume editor screen. onCreate asks the application for the shared edit model for the
 * id in the intent, saves its JSON text as a baseline, and builds a scrolling form of text, phone,
 * radio, selector and list fragments filled from that model. Field edits come back through
 * setProperty, which writes each value into the model and shows the validator's message on the
 * field. checkForm re-validates the required keys and marks the failing widgets, and haveChanges
 * compares the model with the baseline; setFormAndExit and onBackPressed use both to save, ask or
 * leave. Avatar photos from the camera or gallery arrive in onActivityResult and are stored in the
 * model under avatarUpload.
 */
package ru.selsator;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeFormActivity extends BaseActivity implements TextInputAdvancedLayoutFragment.ResumePropertyListener, RadioButtonGroupFragment.PropertyListener {
    /**
     * Set only by loadData; it stays null if loadData is never called or the user is not
     * authenticated.
     */
    AsyncJSONObjectLoader resumeLoader = null;

    String mCurrentPhotoPath;

    View resumeLayout;
    DownloadableCircleImageView avatarImage;

    TextInputAdvancedLayoutFragment middleNameFragment;
    TextInputAdvancedLayoutFragment firstNameFragment;
    TextInputAdvancedLayoutFragment sureNameFragment;
    TextInputAdvancedLayoutFragment birthdayFragment;
    TextInputAdvancedLayoutFragment paySumFragment;
    /**
     * Reassigned for every phone row that is created, so it holds the most recent one; checkForm
     * shows the phone-list error on that row.
     */
    TextInputPhoneFragment phonesFragment;
    TextInputAdvancedLayoutFragment skillsFragment;
    TextInputAdvancedLayoutFragment languageSkillsFragment;
    TextInputAdvancedLayoutFragment detailsFragment;

    TextInputAdvancedLayoutFragment positionFragment;
    TextInputAdvancedLayoutFragment wishesFragment;

    RadioButtonGroupFragment genderRadioGroupFragment;
    RadioButtonGroupFragment childrenRadioGroupFragment;
    RadioButtonGroupFragment maritalRadioGroupFragment;
    RadioButtonGroupFragment carRadioGroupFragment;

    ResumeSelectorButtonFragment computerUseLevel;
    ResumeSelectorButtonFragment educationLevel;
    ResumeSelectorButtonFragment employmentLevel;
    ResumeSelectorButtonFragment readyForTrip;
    ResumeSelectorButtonFragment geoPlace;
    ResumeSelectorButtonFragment geoPlaces;
    ResumeSelectorButtonFragment driverLicense;
    ResumeSelectorButtonFragment socialStatus;

    ResumeSelectorButtonFragment category;
    ResumeCoursesListFragment coursesFragment;
    ResumeRecommendationsListFragment recommendationsFragment;
    ResumeEducationListFragment educationFragment;
    ResumeExperienceListFragment experienceFragment;

    /**
     * onCreate always overwrites this, either with the intent extra or with a "new-<millis>" key,
     * so the initial "0" is never used for the model lookup.
     */
    String resumeId = "0";
    /**
     * Taken in onCreate after avatarUpload is removed; haveChanges compares the current model's
     * JSON text with it character by character.
     */
    String startResumeJson;
    /**
     * After the phone block in onCreate this is never null: a missing key, a non-array value or an
     * empty array all end in a fresh empty array.
     */
    JSONArray phoneNumbers = new JSONArray();
    /**
     * Request codes passed to startActivityForResult by the avatar dialog and matched in
     * onActivityResult: 0 for a gallery pick, 1 for the camera.
     */
    int REQUEST_CAMERA = 1, SELECT_FILE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Highlights the resume entry of the side menu; the null check covers base layouts that
        // lack that button.
        View resumeMenuButton = findViewById(R.id.resumeListLeftMenuButton);
        if (resumeMenuButton != null) {
            resumeMenuButton.setBackgroundResource(R.color.colorOrange);
        }

        // Inflated without a parent and attached only at the end of onCreate, inside the
        // ScrollView. Every findViewById on resumeLayout below searches this detached tree.
        resumeLayout = layoutInflater.inflate(R.layout.activity_resume_form, null);

        resumeId = getIntent().getStringExtra("resumeId");

        // A missing or empty extra means a new resume, keyed by the current time, e.g.
        // "new-1700000000000", so each new form gets a distinct key.
        if (resumeId == null || resumeId.isEmpty()) {
            resumeId = "new-" + System.currentTimeMillis();
        }

        // Asks the application to set currentEditResumeModel for this id. Every later line reads
        // or writes that shared model, so this call must come before any field is filled.
        baseApplication.setCurrentEditResumeModel(resumeId);
        // Any pending upload is dropped before the baseline is taken, so the baseline never holds
        // one. Picking a new photo later adds the key, and haveChanges then reports a change.
        baseApplication.currentEditResumeModel.remove("avatarUpload");
        startResumeJson = baseApplication.currentEditResumeModel.toString();

        avatarImage = (DownloadableCircleImageView) resumeLayout.findViewById(R.id.avatarImage);

        // avatarUrl is a relative path added to the baseUrl string resource; when it is empty or
        // absent no download is started.
        if (avatarImage != null && !baseApplication.currentEditResumeModel.optString("avatarUrl", "").isEmpty()) {
            avatarImage.downloadImage(getString(R.string.baseUrl) + baseApplication.currentEditResumeModel.optString("avatarUrl", ""));
        }

        if (avatarImage != null) {
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storage access is requested on each tap, before the chooser dialog is built.
                    verifyStoragePermissions(ResumeFormActivity.this);

                    final CharSequence[] items = new CharSequence[] {
                            getString(R.string.take_photo),
                            getString(R.string.choose_photo_from_gallery),
                            getString(R.string.cancel)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ResumeFormActivity.this);

                    builder.setTitle(R.string.add_photo);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // The tapped entry is matched by its text, not its index, so the order
                            // of items can change without touching this code. Cancel only
                            // dismisses the dialog.
                            if (items[item].equals(getString(R.string.take_photo))) {
                                // Without an output Uri the camera app returns a small bitmap in
                                // the "data" extra, which onCaptureImageResult reads.
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                            } else if (items[item].equals(getString(R.string.choose_photo_from_gallery))) {
                                // Up to KitKat the generic content chooser, limited to openable
                                // images, is used; later versions pick from the external image
                                // store. The two conditions together cover every SDK level, and
                                // both send SELECT_FILE, so onActivityResult treats them alike.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                    Intent intent = new Intent();
                                    intent.setType("image/*");
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                                    startActivityForResult(intent, SELECT_FILE);
                                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(intent, SELECT_FILE);
                                }
                            } else if (items[item].equals(getString(R.string.cancel))) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                }
            });
        }

        Bundle arguments;

        // Each text field follows the same steps: a fresh Bundle, the model key as "placeholder",
        // a localized hint, the stored value as "text", a replace into its container, then this
        // activity as listener.
        arguments = new Bundle();
        sureNameFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "sureName");
        arguments.putString("hint", getString(R.string.sure_name));
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("sureName", ""));

        sureNameFragment.setArguments(arguments);

        // commitAllowingStateLoss schedules the transaction without throwing when the activity
        // state is already saved. The fragment attaches later, after this method returns.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.sureNameTextEdit, sureNameFragment)
                .commitAllowingStateLoss();

        sureNameFragment.setListener(this);

        arguments = new Bundle();
        firstNameFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "firstName");
        arguments.putString("hint", getString(R.string.first_name));
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("firstName", ""));

        firstNameFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.firstNameTextEdit, firstNameFragment)
                .commitAllowingStateLoss();

        firstNameFragment.setListener(this);

        arguments = new Bundle();
        middleNameFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "middleName");
        arguments.putString("hint", getString(R.string.middle_name));
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("middleName", ""));

        middleNameFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.middleNameTextEdit, middleNameFragment)
                .commitAllowingStateLoss();

        middleNameFragment.setListener(this);

        arguments = new Bundle();
        birthdayFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "birthday");
        arguments.putString("hint", getString(R.string.birthday));
        arguments.putInt("inputType", InputType.TYPE_CLASS_DATETIME);
        // A stored or defaulted "0000-00-00" shows as an empty field. Any other value is converted
        // for display by Util.convertMysqlDate, and setProperty converts edits back with
        // Util.convertToMysqlDate.
        arguments.putString("text",
                baseApplication.currentEditResumeModel.optString("birthday", "0000-00-00").equals("0000-00-00") ? "" :
                        Util.convertMysqlDate(baseApplication.currentEditResumeModel.optString("birthday", ""))
        );

        birthdayFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.birthdayTextEdit, birthdayFragment)
                .commitAllowingStateLoss();

        birthdayFragment.setListener(this);

        // optJSONArray returns null when the value is not an array; the null check on the next
        // branch then falls through to the single blank row.
        if (baseApplication.currentEditResumeModel != null && !baseApplication.currentEditResumeModel.isNull("phoneNumbers")) {
            phoneNumbers = baseApplication.currentEditResumeModel.optJSONArray("phoneNumbers");
        } else {
            phoneNumbers = new JSONArray();
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (phoneNumbers != null && phoneNumbers.length() > 0) {
            JSONObject item;

            // Only object entries get a row. Position and tag both use the array index, so a
            // skipped entry leaves a gap: entries [object, "x", object] give tags "phone0" and
            // "phone2".
            for (int i = 0; i < phoneNumbers.length(); i++) {
                item = phoneNumbers.optJSONObject(i);

                if (item != null) {
                    arguments = new Bundle();
                    phonesFragment = new TextInputPhoneFragment();

                    arguments.putString("placeholder", "phoneNumbers");
                    arguments.putInt("position", i);
                    arguments.putString("phone", item.toString());

                    phonesFragment.setArguments(arguments);

                    // add, not replace, so every row stacks in the same phones container.
                    fragmentManager
                            .beginTransaction()
                            .add(R.id.phones, phonesFragment, "phone" + i)
                            .commitAllowingStateLoss();
                }
            }
        } else {
            // With no stored numbers, one blank row with a hint is shown at position 0 and tagged
            // "phone0".
            arguments = new Bundle();
            phonesFragment = new TextInputPhoneFragment();

            arguments.putString("placeholder", "phoneNumbers");
            arguments.putInt("position", 0);
            arguments.putString("hint", getString(R.string.enter_phone_number));

            phonesFragment.setArguments(arguments);

            fragmentManager
                    .beginTransaction()
                    .add(R.id.phones, phonesFragment, "phone" + 0)
                    .commitAllowingStateLoss();

            // Resets the field so it holds an empty array even when the model's value was missing
            // or was not an array.
            phoneNumbers = new JSONArray();
        }

        View addPhoneButton = resumeLayout.findViewById(R.id.add_phone_button);
        if (addPhoneButton != null) {
            addPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle arguments = new Bundle();
                    phonesFragment = new TextInputPhoneFragment();

                    arguments.putString("placeholder", "phoneNumbers");
                    // A new field takes the number of phone rows shown as its position and its
                    // "phone" tag suffix (a cleared row is hidden). The emptyPhone template is
                    // passed only when the application provides one.
                    LinearLayout phones = (LinearLayout) resumeLayout.findViewById(R.id.phones);
                    // For example, three rows with one hidden give shown = 2, so the new row gets
                    // position 2 and the tag "phone2".
                    int shown = 0;
                    for (int i = 0; i < phones.getChildCount(); i++) {
                        if (phones.getChildAt(i).getVisibility() == View.VISIBLE) shown++;
                    }
                    arguments.putInt("position", shown);
                    if (baseApplication.emptyPhone != null) {
                        arguments.putString("phone", baseApplication.emptyPhone.toString());
                    }

                    phonesFragment.setArguments(arguments);

                    fragmentManager
                            .beginTransaction()
                            .add(R.id.phones, phonesFragment, "phone" + shown)
                            .commitAllowingStateLoss();
                }
            });
        }

        // Selector buttons get the model key under "resumeProperty" and the activity class to open
        // under "transitionClass", but no current value. Unlike the text and radio fragments, no
        // listener is registered on them.
        arguments = new Bundle();
        geoPlace = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "geoplace_id");
        arguments.putSerializable("transitionClass", ResumeSingleGeoPlaceSelectorActivity.class);
        arguments.putString("hint", getString(R.string.city_area_living));

        geoPlace.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.geoPlaceSelectButton, geoPlace)
                .commitAllowingStateLoss();

        // The living area uses the single-choice selector keyed by geoplace_id. The working areas
        // use the multi-choice one keyed by geoplaces, which checkForm validates as a JSON array.
        arguments = new Bundle();
        geoPlaces = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "geoplaces");
        arguments.putSerializable("transitionClass", ResumeMultiGeoPlaceSelectorActivity.class);
        arguments.putString("hint", getString(R.string.city_area_working));

        geoPlaces.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.multiGeoPlaceSelectButton, geoPlaces)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        // The "categories" key is also validated as a JSON array in checkForm, and its errors are
        // shown on this button.
        category = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "categories");
        arguments.putSerializable("transitionClass", ResumeCategorySelectorActivity.class);
        arguments.putString("hint", getString(R.string.professional_area));

        category.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.multiCategorySelectButton, category)
                .commitAllowingStateLoss();

        // Each radio group gets the stored value, or "0" when the key is absent, and uses the same
        // model key for both "radioKey" and "optionsKey".
        arguments = new Bundle();
        genderRadioGroupFragment = new RadioButtonGroupFragment();
        arguments.putString("selectedValue", baseApplication.currentEditResumeModel.optString("gender", "0"));
        arguments.putString("radioKey", "gender");
        arguments.putString("optionsKey", "gender");

        genderRadioGroupFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.genderRadioGroup, genderRadioGroupFragment)
                .commitAllowingStateLoss();

        genderRadioGroupFragment.setListener(this);


        arguments = new Bundle();
        childrenRadioGroupFragment = new RadioButtonGroupFragment();
        arguments.putString("selectedValue", baseApplication.currentEditResumeModel.optString("child_status", "0"));
        arguments.putString("radioKey", "child_status");
        arguments.putString("optionsKey", "child_status");

        childrenRadioGroupFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.childrenRadioGroup, childrenRadioGroupFragment)
                .commitAllowingStateLoss();

        childrenRadioGroupFragment.setListener(this);

        arguments = new Bundle();
        maritalRadioGroupFragment = new RadioButtonGroupFragment();
        arguments.putString("selectedValue", baseApplication.currentEditResumeModel.optString("marital_status", "0"));
        arguments.putString("radioKey", "marital_status");
        arguments.putString("optionsKey", "marital_status");

        maritalRadioGroupFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.maritalRadioGroup, maritalRadioGroupFragment)
                .commitAllowingStateLoss();

        maritalRadioGroupFragment.setListener(this);

        arguments = new Bundle();
        carRadioGroupFragment = new RadioButtonGroupFragment();
        arguments.putString("selectedValue", baseApplication.currentEditResumeModel.optString("car", "0"));
        arguments.putString("radioKey", "car");
        arguments.putString("optionsKey", "car");

        carRadioGroupFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.carRadioGroup, carRadioGroupFragment)
                .commitAllowingStateLoss();

        carRadioGroupFragment.setListener(this);

        // The six selectors from here to socialStatus all open ResumeUniversalSelectorActivity;
        // they differ only in the resumeProperty key, used exactly as written (for example
        // "read_for_trips"), and in the hint.
        arguments = new Bundle();
        computerUseLevel = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "computer_use_level");
        arguments.putSerializable("transitionClass", ResumeUniversalSelectorActivity.class);
        arguments.putString("hint", getString(R.string.computer_use_level));

        computerUseLevel.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.computerUseLevelSelectButton, computerUseLevel)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        educationLevel = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "education_id");
        arguments.putSerializable("transitionClass", ResumeUniversalSelectorActivity.class);
        arguments.putString("hint", getString(R.string.education_level));

        educationLevel.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.educationLevelSelectButton, educationLevel)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        employmentLevel = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "employment_level");
        arguments.putSerializable("transitionClass", ResumeUniversalSelectorActivity.class);
        arguments.putString("hint", getString(R.string.employment_level));

        employmentLevel.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.employmentLevelSelectButton, employmentLevel)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        readyForTrip = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "read_for_trips");
        arguments.putSerializable("transitionClass", ResumeUniversalSelectorActivity.class);
        arguments.putString("hint", getString(R.string.ready_for_trips));

        readyForTrip.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.readyForTripSelectButton, readyForTrip)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        driverLicense = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "driving_license");
        arguments.putSerializable("transitionClass", ResumeUniversalSelectorActivity.class);
        arguments.putString("hint", getString(R.string.driving_license));
        // Only driverLicense and socialStatus pass "radioButton" as false; the other selectors
        // leave it unset.
        arguments.putBoolean("radioButton", false);

        driverLicense.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.driverLicenseSelectButton, driverLicense)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        socialStatus = new ResumeSelectorButtonFragment();
        arguments.putString("resumeProperty", "social_status");
        arguments.putSerializable("transitionClass", ResumeUniversalSelectorActivity.class);
        arguments.putString("hint", getString(R.string.social_status));
        arguments.putBoolean("radioButton", false);

        socialStatus.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.socialStatusSelectButton, socialStatus)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        skillsFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "skills");
        arguments.putString("hint", getString(R.string.skills));
        // skills, language_skills, details, position and wishes are the fields that pass
        // singleLine as false.
        arguments.putBoolean("singleLine", false);
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("skills", ""));

        skillsFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.skillsTextEdit, skillsFragment)
                .commitAllowingStateLoss();

        skillsFragment.setListener(this);

        arguments = new Bundle();
        languageSkillsFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "language_skills");
        arguments.putString("hint", getString(R.string.language_skills));
        arguments.putBoolean("singleLine", false);
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("language_skills", ""));

        languageSkillsFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.languageSkillsTextEdit, languageSkillsFragment)
                .commitAllowingStateLoss();

        languageSkillsFragment.setListener(this);

        arguments = new Bundle();
        detailsFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "details");
        arguments.putString("hint", getString(R.string.details));
        arguments.putBoolean("singleLine", false);
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("details", ""));

        detailsFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.detailsTextEdit, detailsFragment)
                .commitAllowingStateLoss();

        detailsFragment.setListener(this);

        arguments = new Bundle();
        positionFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "position");
        arguments.putString("hint", getString(R.string.wish_position));
        arguments.putBoolean("singleLine", false);
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("position", ""));

        positionFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.positionTextEdit, positionFragment)
                .commitAllowingStateLoss();

        positionFragment.setListener(this);

        arguments = new Bundle();
        wishesFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "wishes");
        arguments.putString("hint", getString(R.string.wishes));
        arguments.putBoolean("singleLine", false);
        arguments.putString("text", baseApplication.currentEditResumeModel.optString("wishes", ""));

        wishesFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.wishesTextEdit, wishesFragment)
                .commitAllowingStateLoss();

        wishesFragment.setListener(this);

        arguments = new Bundle();
        paySumFragment = new TextInputAdvancedLayoutFragment();
        arguments.putString("placeholder", "pay_sum");
        arguments.putString("hint", getString(R.string.pay_sum));
        arguments.putInt("inputType", InputType.TYPE_CLASS_NUMBER);
        String paySum = baseApplication.currentEditResumeModel.optString("pay_sum", "");
        // A stored "0" is shown as an empty field. Any other value is shown as stored, and a
        // missing key gives "".
        arguments.putString("text", paySum.equals("0") ? "" : paySum);

        paySumFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.paySumTextEdit, paySumFragment)
                .commitAllowingStateLoss();

        paySumFragment.setListener(this);

        // The four list sections get empty Bundles; nothing from the model is passed to them as
        // arguments here.
        arguments = new Bundle();
        experienceFragment = new ResumeExperienceListFragment();

        experienceFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.experienceFragment, experienceFragment)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        educationFragment = new ResumeEducationListFragment();

        educationFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.educationFragment, educationFragment)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        coursesFragment = new ResumeCoursesListFragment();

        coursesFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.coursesFragment, coursesFragment)
                .commitAllowingStateLoss();

        arguments = new Bundle();
        recommendationsFragment = new ResumeRecommendationsListFragment();

        recommendationsFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.recommendationsFragment, recommendationsFragment)
                .commitAllowingStateLoss();

        View button = resumeLayout.findViewById(R.id.saveResume);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // true marks a call from the save button: a valid form is saved and closed at
                    // once, otherwise the action dialog appears.
                    setFormAndExit(true);
                }
            });
        }

        // sv and contentFrame are inherited fields. Clearing contentFrame swaps whatever the base
        // layout showed there for the scrolling form.
        sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        ));

        sv.addView(resumeLayout);

        contentFrame.removeAllViews();
        contentFrame.addView(sv);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The title is the position text. The draft label is used only when the key is absent, so
        // an empty position gives an empty title.
        if (toolbar != null && baseApplication.currentEditResumeModel != null) {
            toolbar.initToolbar(
                    baseApplication.currentEditResumeModel.optString("position", getString(R.string.draft)),
                    getString(R.string.editing_resume),
                    0
            );
        }
    }

    /**
     * Only an authenticated user triggers the request. It asks /rest/resume/view/<resumeId> with
     * dataSize=full and stores a ResumeModel built from a non-null reply in
     * baseApplication.resumes, under the reply's id ("0" when the id is missing).
     */
    public void loadData() {
        if (baseApplication.user.isAuth()) {
            HashMap<String, String> data = new HashMap<>();
            data.put("dataSize", "full");

            resumeLoader = new AsyncJSONObjectLoader(
                    getString(R.string.baseUrl) + "/rest/resume/view/" + resumeId,
                    baseApplication,
                    data,
                    new AsyncJSONObjectLoader.JSONObjectListener() {
                        @Override
                        public void onLoadJSONObject(JSONObject jsonObject) {
                            if (jsonObject != null) {
                                try {
                                    baseApplication.resumes.put(
                                            jsonObject.optString("id", "0"),
                                            new ResumeModel(jsonObject.toString(), baseApplication)
                                    );
                                } catch (JSONException e) {
                                    // If no ResumeModel can be built from the reply, any entry
                                    // already stored under that id is removed, so the map does not
                                    // keep an older copy.
                                    baseApplication.resumes.remove(jsonObject.optString("id", "0"));
                                }
                            }
                        }
                    }
            );
            // Started with no string parameters; the URL and request data were already given to
            // the constructor.
            resumeLoader.execute(new String[0]);
        }
    }

    @Override
    public void setProperty(String property, String value, TextInputLayout layout) {
        if (baseApplication.currentEditResumeModel == null) {
            return;
        }

        try {
            if (property.equals("birthday")) {
                // The birthday is typed in display form and stored in MySQL date form, the reverse
                // of the conversion done when onCreate filled the field.
                value = Util.convertToMysqlDate(value);
            }

            baseApplication.currentEditResumeModel.put(property, value);

            // Without a layout the value is stored but not validated. A JSONException from put
            // leaves the model unchanged and also skips validation.
            if (layout == null) return;
        } catch (JSONException e) {
            return;
        }

        // validatePropertyValue returns an empty string for a valid value, so an empty result
        // turns the error off and clears its text.
        String error = baseApplication.currentEditResumeModel.validatePropertyValue(property, value);

        layout.setErrorEnabled(!error.isEmpty());
        layout.setError(error);
    }

    /**
     * asDraft is true from the save button and false from onBackPressed. Only a valid form on the
     * save button is saved and closed at once. Otherwise, an unchanged valid form just hides the
     * keyboard and stays open, and every other case shows a dialog. checkForm runs up to three
     * times here and marks the invalid fields each time.
     */
    public void setFormAndExit(boolean asDraft) {
        if (checkForm() && asDraft) {
            // On this path the shared model is kept after finish, while both dialog exits below
            // set it to null.
            trySaveResume(baseApplication.currentEditResumeModel);

            finish();
        } else {
            if (!haveChanges() && checkForm()) {
                Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), ResumeFormActivity.this);

                return;
            }

            final CharSequence[] items;

            // An invalid form gets three entries; the first only closes the dialog so the user can
            // go back to the marked fields. A valid form offers save or leave.
            if (!checkForm()) {
                items = new CharSequence[] {
                        getString(R.string.fill_all_required_fields),
                        getString(R.string.save_as_draft),
                        getString(R.string.exit_without_save_result)
                };
            } else {
                items = new CharSequence[] {
                        getString(R.string.save_resume),
                        getString(R.string.exit_without_save_result)
                };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.choose_action);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Entries are again matched by text. Saving as a draft and saving in full both
                    // go through trySaveResume. Every choice except the first clears
                    // currentEditResumeModel before finish, so leaving throws the edits away.
                    if (items[item].equals(getString(R.string.fill_all_required_fields))) {
                        dialog.dismiss();
                    } else if (items[item].equals(getString(R.string.save_as_draft)) || items[item].equals(getString(R.string.save_resume))) {
                        trySaveResume(baseApplication.currentEditResumeModel);

                        baseApplication.currentEditResumeModel = null;

                        finish();
                    } else {
                        baseApplication.currentEditResumeModel = null;

                        finish();
                    }
                }
            });

            builder.show();
        }

        // Reached after the dialog is shown and after the immediate save-and-finish path; the
        // early return above hides the keyboard on its own path.
        Util.hideKeyboard(getWindow().getDecorView().getWindowToken(), ResumeFormActivity.this);
    }

    /**
     * Validates ten keys against the shared model and marks each failing widget. No check stops
     * early, so all errors appear at once, and valid stays true only if every check passes. A null
     * model returns false with nothing marked.
     */
    public boolean checkForm() {
        if (baseApplication.currentEditResumeModel != null) {
            String error;
            boolean valid = true;

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "geoplaces",
                    baseApplication.currentEditResumeModel.optJSONArray("geoplaces")
            );
            if (!error.isEmpty()) {
                geoPlaces.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "categories",
                    baseApplication.currentEditResumeModel.optJSONArray("categories")
            );
            if (!error.isEmpty()) {
                category.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "pay_sum",
                    baseApplication.currentEditResumeModel.optString("pay_sum", "")
            );
            if (!error.isEmpty()) {
                paySumFragment.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "position",
                    baseApplication.currentEditResumeModel.optString("position", "")
            );
            if (!error.isEmpty()) {
                positionFragment.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "skills",
                    baseApplication.currentEditResumeModel.optString("skills", "")
            );
            if (!error.isEmpty()) {
                skillsFragment.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "education_id",
                    baseApplication.currentEditResumeModel.optString("education_id", "")
            );
            if (!error.isEmpty()) {
                educationLevel.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "gender",
                    baseApplication.currentEditResumeModel.optString("gender")
            );
            if (!error.isEmpty()) {
                genderRadioGroupFragment.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "geoplace_id",
                    baseApplication.currentEditResumeModel.optString("geoplace_id", "0")
            );
            if (!error.isEmpty()) {
                geoPlace.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "phoneNumbers",
                    baseApplication.currentEditResumeModel.optJSONArray("phoneNumbers")
            );
            if (!error.isEmpty()) {
                // The phone-list error is shown on phonesFragment, which is the phone row created
                // last.
                phonesFragment.setError(error);
                valid = false;
            }

            error = baseApplication.currentEditResumeModel.validatePropertyValue(
                    "birthday",
                    baseApplication.currentEditResumeModel.optString("birthday", "")
            );
            if (!error.isEmpty()) {
                birthdayFragment.setError(error);
                valid = false;
            }

            return valid;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first. An unchanged model finishes directly, without clearing the
        // shared model, while a changed one goes to the dialog in setFormAndExit(false).
        final View view = getWindow().getDecorView();

        Util.hideKeyboard(view.getWindowToken(), ResumeFormActivity.this);

        if (haveChanges()) {
            setFormAndExit(false);

            return;
        }

        finish();
    }

    public boolean haveChanges() {
        // Compares the full JSON text, so any added, removed or changed key counts. For example,
        // writing "" to a key the model lacked still adds that key and reports a change.
        return !(startResumeJson.equals(baseApplication.currentEditResumeModel.toString()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored. Only the two request codes set by the avatar
        // dialog are handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }

    /**
     * Compresses the camera thumbnail to JPEG at quality 90 in memory and writes it to a new file
     * named by the current time in the external storage root. The file is written only if
     * createNewFile creates it, and write errors are just logged. The bitmap is then shown and
     * stored as avatarUpload. A null thumbnail writes an empty file, clears the view and stores
     * "".
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        if (thumbnail != null) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        }

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo = null;
        try {
            if (destination.createNewFile()) {
                fo = new FileOutputStream(destination);
                fo.write(bytes.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // fo is still null when the file already existed or creating it threw; closeStream
            // accepts that.
            closeStream(fo);
        }

        if (avatarImage != null) {
            avatarImage.setImageBitmap(thumbnail);
            setAvatarUpload(thumbnail);
        }
    }

    /**
     * The image is decoded at reduced size with 500 px targets on both sides. Any failure,
     * including a null Uri, leaves bm null, which clears the avatar view and stores an empty
     * avatarUpload.
     */
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm = null;

        if (data != null) {
            try {
                bm = decodeSampledBitmapFromUri(data.getData(), 500, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (avatarImage != null) {
            avatarImage.setImageBitmap(bm);
            setAvatarUpload(bm);
        }
    }

    /**
     * Stores the bitmap encoded by Util.BitMapToString, or "" for a null bitmap, under
     * avatarUpload, and returns that same string. A failing put is ignored, so the model may keep
     * its previous value.
     */
    String setAvatarUpload(Bitmap bitmap) {
        String avatarUpload = "";

        if (bitmap != null) {
            avatarUpload = Util.BitMapToString(bitmap);
        }

        try {
            baseApplication.currentEditResumeModel.put("avatarUpload", avatarUpload);
        } catch (JSONException ignored) {}

        return avatarUpload;
    }

    /**
     * Decodes in two passes: the first reads only the image size, the second decodes pixels at a
     * power-of-two sample size, so large images never load at full resolution. A missing Uri
     * target returns null from either pass.
     */
    public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. It uses up
        // the stream, which is why the stream is opened a second time below.
        options.inJustDecodeBounds = true;

        // Stays null when openInputStream throws, which closeStream tolerates in the finally
        // block.
        InputStream stream = null;
        try {
            stream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(stream, null, options);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            closeStream(stream);
        }

        // Calculate inSampleSize: double it while both halved sides stay at or above the requested size
        int inSampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        // Width and height are halved in turn, and the sample size doubles only while both halves
        // stay at or above the targets. With 500x500 targets, a 2000x1600 image gives 2
        // (1000x800), a 4000x3000 image gives 4 (1000x750), and any image narrower than 1000 keeps
        // 1.
        while (true) {
            width /= 2;
            if (width < reqWidth) {
                break;
            }
            height /= 2;
            if (height < reqHeight) {
                break;
            }
            inSampleSize *= 2;
        }

        // Decode bitmap with inSampleSize set
        final BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
        // A fresh Options object is used, so inJustDecodeBounds is off and real pixels are decoded
        // at the chosen sample size.
        sampledOptions.inSampleSize = inSampleSize;

        try {
            stream = getContentResolver().openInputStream(uri);
            // decodeStream returns null when the content cannot be decoded as an image; callers
            // treat null as no photo.
            return BitmapFactory.decodeStream(stream, null, sampledOptions);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            closeStream(stream);
        }
    }

    /** Closes a stream that may not have been opened; a failing close is only logged. */
    private static void closeStream(Closeable stream) {
        // Streams are null when opening failed or no file was created, so there is nothing to
        // close.
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
