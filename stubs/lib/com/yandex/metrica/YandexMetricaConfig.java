package com.yandex.metrica;

/**
 * Stand-in for the AppMetrica analytics SDK's config, which the stand-in SDK does not need.
 */
public class YandexMetricaConfig {

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder();
    }

    public static class Builder {

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig();
        }
    }
}
