/*
 * Checks that viewing a vacancy, calling from it and sending a response report the expected events
 * to both analytics libraries. Both event lists are cleared after logIn, so only this test's
 * actions are counted.
 */
package ru.selsator;

import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Job: analytics events, as a user views a vacancy, calls the employer and responds. */
public class AnalyticsTest extends VacancyTestCase {

    @Test
    public void viewCallAndResponseReachAnalytics() {
        logIn("test@example.com", "secret1");
        YandexMetrica.reportedEvents.clear();
        FirebaseAnalytics.loggedEvents.clear();

        VacancyActivity vacancy = openVacancy(3).get();
        ((ViewGroup) vacancy.findViewById(R.id.resumeList)).getChildAt(0).findViewById(R.id.phoneButton).performClick();
        vacancy.findViewById(R.id.responseButton).performClick();
        // The response button opens UserResponseActivity, whose own response button sends the
        // resume.
        next(vacancy, UserResponseActivity.class).findViewById(R.id.responseButton).performClick();
        settle();

        // The list is compared in order, so a change in when an event is reported fails the test
        // even if the set is the same.
        assertEquals(Arrays.asList("viewVacancy", "clickVacancyCallPhone", "clickCallOrReply",
                "eventSendResumeSuccessful", "clickCallOrReply"), YandexMetrica.reportedEvents);
        // Firebase gets a single event, for the call only.
        assertEquals(Collections.singletonList("call_from_vacancy_view"), FirebaseAnalytics.loggedEvents);
    }
}
