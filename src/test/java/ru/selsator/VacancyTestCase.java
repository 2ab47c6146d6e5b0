package ru.selsator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Opens vacancies as the site's links do and reads the vacancy lists as shown. */
public abstract class VacancyTestCase extends AppTestCase {

    /** The link baseUrl/vacancy/<id>, through FirstRunActivity. */
    protected ActivityController<VacancyActivity> openVacancy(int id) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.baseUrl) + "/vacancy/" + id));
        FirstRunActivity first = Robolectric.buildActivity(FirstRunActivity.class, link).setup().get();
        settle();
        return nextController(first, VacancyActivity.class);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The names the rows of a VacancySearchFragment list show. */
    protected static List<String> names(Activity activity) {
        ListView list = activity.findViewById(R.id.actualVacancies);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Row i of a VacancySearchFragment list, as the list draws it. */
    protected static View row(Activity activity, int i) {
        ListView list = activity.findViewById(R.id.actualVacancies);
        return list.getAdapter().getView(i, null, list);
    }
}
