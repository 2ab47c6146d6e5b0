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
        YandexMetrica.reportEvent("clickRegistrationButton");
    }

    public static void sendEventRegistration() {
        // These event names are the keys reports are grouped by. Renaming one starts a separate
        // series.
        YandexMetrica.reportEvent("eventRegisterSuccessful");
    }

    /**
     * A shared event that both the reply and call actions also send, so one counter covers either
     * kind of contact.
     */
    private static void sendEventCallPhoneOrReply() {
        YandexMetrica.reportEvent("clickCallOrReply");
    }

    public static void sendEventReply() {
        YandexMetrica.reportEvent("eventSendResumeSuccessful");

        sendEventCallPhoneOrReply();
    }

    public static void sendEventCallPhone() {
        YandexMetrica.reportEvent("clickVacancyCallPhone");

        sendEventCallPhoneOrReply();
    }

    public static void sendEventViewVacancy() {
        YandexMetrica.reportEvent("viewVacancy");
    }

    public static void sendClickNewResume() {
        YandexMetrica.reportEvent("clickAddNewResume");
    }

    public static void sendEventNewResumeCreated() {
        YandexMetrica.reportEvent("eventResumeCreated");
    }
}
