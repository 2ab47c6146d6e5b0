/*
 * A layout that fills its own child views from a company JSON object. The company url is shown as
 * an underlined link only when it is non-empty, and the description is always set, empty when
 * missing. Tapping the link opens a confirmation dialog, and only the positive button opens the
 * url in a browser.
 */
package ru.selsator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONObject;

public class SelfFilledCompanyLinearLayout extends LinearLayoutCompat {

    int targetLines;
    boolean toggler = true;

    public SelfFilledCompanyLinearLayout(Context context) {
        super(context);
    }

    public SelfFilledCompanyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfFilledCompanyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The companyUrl and companyDescription views must be among this layout's children, because
     * the lookups are used without null checks.
     */
    public void fillLayout(final JSONObject company) {
        if (!company.optString("url", "").isEmpty()) {
            final AppCompatTextView companyUrl = (AppCompatTextView) findViewById(R.id.companyUrl);
            companyUrl.setText(Util.fromHtml("<u>"+company.optString("url", "")+"</u>"));
            companyUrl.setVisibility(View.VISIBLE);
            companyUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getContext().getString(R.string.company_site));
                    builder.setMessage(getContext().getString(R.string.open_site_in_browser));
                    builder.setPositiveButton(getContext().getString(R.string.keep_on), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String url = company.optString("url", "");
                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                    url = "http://" + url;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // NO_HISTORY keeps the browser activity out of the back stack once
                                // the user leaves it.
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                getContext().startActivity(browserIntent);
                            } catch (Exception e) {
                                if (dialog != null) dialog.cancel();
                            }
                        }
                    });
                    builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }

        AppCompatTextView companyDescription = (AppCompatTextView) findViewById(R.id.companyDescription);
        companyDescription.setText(company.optString("description", ""));
    }

}
