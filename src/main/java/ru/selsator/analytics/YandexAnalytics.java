package ru.selsator.analytics;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

/**
 * Класс для подключения SDK Яндекс Метрики
 **/
public class YandexAnalytics {
    private static final String API_KEY = "YOUR_APPMETRICA_API_KEY";

    /**
     * Инициализация SDK в приложении.
     *
     * @param application The Application instance.
     */
    public static void initialize(Application application) {
        // The SDK is activated with the key before auto-tracking is turned on.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(API_KEY).build();
        YandexMetrica.activate(application, config);

        // Автоматическое слежение за пользовательскими сессиями и переходами между Activity
        YandexMetrica.enableActivityAutoTracking(application);
    }

    /**
     * Для отслеживания пользовательских событий, которые происходят в приложении, используйте метод reportEvent
     */

    public static void sendClickRegistration() {
        final String msg = "clickRegistrationButton";
        YandexMetrica.reportEvent(msg);
    }

    public static void sendEventRegistration() {
        // These event names are the keys reports are grouped by. Renaming one starts a separate
        // series.
        final String msg = "eventRegisterSuccessful";
        YandexMetrica.reportEvent(msg);
    }

    /**
     * A shared event that both the reply and call actions also send, so one counter covers either
     * kind of contact.
     */
    private static void sendEventCallPhoneOrReply() {
        final String msg = "clickCallOrReply";
        YandexMetrica.reportEvent(msg);
    }

    public static void sendEventReply() {
        final String msg = "eventSendResumeSuccessful";
        YandexMetrica.reportEvent(msg);

        sendEventCallPhoneOrReply();
    }

    public static void sendEventCallPhone() {
        final String msg = "clickVacancyCallPhone";
        YandexMetrica.reportEvent(msg);

        sendEventCallPhoneOrReply();
    }

    public static void sendEventViewVacancy() {
        final String msg = "viewVacancy";
        YandexMetrica.reportEvent(msg);
    }

    public static void sendClickNewResume() {
        final String msg = "clickAddNewResume";
        YandexMetrica.reportEvent(msg);
    }

    public static void sendEventNewResumeCreated() {
        final String msg = "eventResumeCreated";
        YandexMetrica.reportEvent(msg);
    }
}
