/*
 * Configures a toolbar's child views from a title, a subtitle and a bit mask of BaseActivity
 * flags. init looks up the children by id. initToolbar stores the three values, runs init again
 * when the title view was not found, and then sets visibility and click handlers on each child
 * that exists. setTitle, setSubTitle and setFlags each change one stored value and replay
 * initToolbar with all three, so any change redraws the whole toolbar. Every constructor casts its
 * Context to BaseActivity, so the view can only live inside one.
 */
package ru.selsator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

public class CustomToolbarLayout extends RelativeLayout {

    /**
     * Any of these views can be null when the inflated layout lacks that id, so initToolbar checks
     * each one before using it.
     */
    AppCompatImageView toolbarBackButton;
    AppCompatImageView toolbarFavoriteButton;
    AppCompatImageView toolbarShareButton;
    AppCompatImageView toolbarLogo;
    AppCompatTextView toolbarTitle;
    AppCompatTextView toolbarSubTitle;
    RelativeLayout toolbarClearButton;
    AppCompatImageView toolbarMenuButton;
    RelativeLayout toolbarFilter;
    /**
     * The last values passed to initToolbar are kept here so the setters can replay the full
     * configuration after changing only one of them.
     */
    String title = "";
    String subTitle = "";
    int flags = 0;

    BaseActivity baseActivity;

    public CustomToolbarLayout(Context context) {
        super(context);
        // The cast throws ClassCastException when the view is inflated with a Context that is not
        // a BaseActivity, such as an application context.
        baseActivity = (BaseActivity) context;
        init();
    }

    public CustomToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseActivity = (BaseActivity) context;
        init();
    }

    public CustomToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseActivity = (BaseActivity) context;
        init();
    }

    public void init() {
        // Inside a constructor, children declared in XML are not attached yet, so these lookups
        // can return null; initToolbar calls init again when toolbarTitle is still null.
        toolbarBackButton = (AppCompatImageView) findViewById(R.id.toolbarBackButton);
        toolbarFavoriteButton = (AppCompatImageView) findViewById(R.id.toolbarFavoriteButton);
        toolbarShareButton = (AppCompatImageView) findViewById(R.id.toolbarShareButton);
        toolbarLogo = (AppCompatImageView) findViewById(R.id.toolbarLogo);
        toolbarTitle = (AppCompatTextView) findViewById(R.id.toolbarTitle);
        toolbarSubTitle = (AppCompatTextView) findViewById(R.id.toolbarSubTitle);
        toolbarClearButton = (RelativeLayout) findViewById(R.id.toolbarClearButton);
        toolbarMenuButton = (AppCompatImageView) findViewById(R.id.toolbarMenuButton);
        toolbarFilter = (RelativeLayout) findViewById(R.id.toolbarFilter);
    }

    public void initToolbar(final String title, final int flags) {
        // Passes an empty subtitle, which takes the title-only branch below: the title is set at
        // 20dip with up to two lines.
        initToolbar(title, "", flags);
    }

    public void initToolbar(final String title, final String subTitle, final int flags) {
        // Only toolbarTitle is tested as the sign that the lookups have not run yet; the other
        // views are null-checked one by one below.
        if (toolbarTitle == null) {
            init();
        }
        this.title = title;
        this.subTitle = subTitle;
        this.flags = flags;
        if (toolbarMenuButton != null && toolbarBackButton != null) {
            // A bit test is true only when every bit of HOME is set in flags. For example, flags =
            // HOME | SHARE shows the menu and share buttons and hides the back button. Flags 0
            // shows the back button.
            if ((flags & BaseActivity.HOME) == BaseActivity.HOME) {
                toolbarMenuButton.setVisibility(View.VISIBLE);
                toolbarBackButton.setVisibility(View.GONE);
                // setOnClickListener replaces any earlier listener, so calling initToolbar
                // repeatedly does not stack handlers.
                toolbarMenuButton.setOnClickListener(new OnClickListener() {
                    @SuppressLint("RtlHardcoded")
                    @Override
                    public void onClick(View view) {
                        // Opens the left drawer only when the activity has a drawer layout and its
                        // right drawer is closed. Otherwise the tap does nothing.
                        if (
                                (baseActivity.myDrawerLayout != null) &&
                                        (!baseActivity.myDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                                ) {
                            baseActivity.myDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    }
                });
            } else {
                toolbarMenuButton.setVisibility(View.GONE);
                toolbarBackButton.setVisibility(View.VISIBLE);
                toolbarBackButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The back button defers to the hosting activity's normal back handling.
                        baseActivity.onBackPressed();
                    }
                });
            }
        }
        if (toolbarFilter != null) {
            toolbarFilter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The filter view's listener is attached on every call, even when the FILTER
                    // bit later hides the view.
                    Intent intent = new Intent(getContext(), AdvancedSearchActivity.class);
                    getContext().startActivity(intent);
                }
            });
        }
        if (toolbarClearButton != null) {
            toolbarClearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replaces the application-wide search filter with a fresh SearchFilter before
                    // the search screen opens. CLEAR_TOP reuses an existing AdvancedSearchActivity
                    // and finishes the activities above it, and NO_HISTORY drops that screen from
                    // the back stack once the user leaves it.
                    baseActivity.baseApplication.advancedSearch = new SearchFilter();
                    Intent intent = new Intent(getContext(), AdvancedSearchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                }
            });
        }
        // The logo wins when LOGO is set or the title is null or empty. In that case the
        // subtitle is hidden even if one was given.
        if (toolbarLogo != null && toolbarTitle != null && toolbarSubTitle != null) {
            /**1 case. Show logo instead of title*/
            if (
                    ((flags & BaseActivity.LOGO) == BaseActivity.LOGO) ||
                    (title == null) ||
                    (title.isEmpty())
                    ) {
                toolbarLogo.setVisibility(View.VISIBLE);
                toolbarTitle.setVisibility(View.GONE);
                toolbarSubTitle.setVisibility(View.GONE);
            /**2 case. Show title and subtitle */
            } else {
                // Title mode: the logo is hidden and the title text is set before any subtitle
                // decision.
                toolbarTitle.setText(title);
                toolbarLogo.setVisibility(View.GONE);
                toolbarTitle.setVisibility(View.VISIBLE);
                if ((subTitle == null) || (subTitle.isEmpty())) {
                    /** 3 case. Show title without subtitle*/
                    toolbarSubTitle.setVisibility(View.GONE);
                    // With no subtitle the title gets the full height: 20dip and up to two lines.
                    // With a subtitle it shrinks to 16dip and a single line.
                    toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    toolbarTitle.setMaxLines(2);
                } else {
                    toolbarSubTitle.setText(subTitle);
                    toolbarSubTitle.setVisibility(View.VISIBLE);
                    toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    toolbarTitle.setMaxLines(1);
                }
            }
        }
        // The favorite, share and filter views each follow their own flag bit, so they can be
        // combined freely.
        if (toolbarFavoriteButton != null) {
            if ((flags & BaseActivity.FAVORITE) == BaseActivity.FAVORITE) {
                toolbarFavoriteButton.setVisibility(View.VISIBLE);
            } else {
                toolbarFavoriteButton.setVisibility(View.GONE);
            }
        }
        if (toolbarShareButton != null) {
            if ((flags & BaseActivity.SHARE) == BaseActivity.SHARE) {
                toolbarShareButton.setVisibility(View.VISIBLE);
            } else {
                toolbarShareButton.setVisibility(View.GONE);
            }
        }
        if (toolbarFilter != null) {
            if ((flags & BaseActivity.FILTER) == BaseActivity.FILTER) {
                toolbarFilter.setVisibility(View.VISIBLE);
            } else {
                toolbarFilter.setVisibility(View.GONE);
            }
        }
        // The clear button's visibility is changed only when the filter view also exists. RESET
        // is read independently of FILTER.
        if ((toolbarFilter != null) && (toolbarClearButton != null)) {
            if ((flags & BaseActivity.RESET) == BaseActivity.RESET) {
                toolbarClearButton.setVisibility(View.VISIBLE);
            } else {
                toolbarClearButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each setter triggers a full initToolbar pass, so listeners are reattached and every
     * visibility is recomputed.
     */
    public void setTitle(String title ) {
        this.title = title;
        initToolbar(this.title, this.subTitle, this.flags);
    }

    public void setSubTitle(String subTitle ) {
        this.subTitle = subTitle;
        initToolbar(this.title, this.subTitle, this.flags);
    }

    public void setFlags(int flags) {
        this.flags = flags;
        initToolbar(this.title, this.subTitle, this.flags);
    }


}
