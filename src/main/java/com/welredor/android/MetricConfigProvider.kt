package com.welredor.android

import com.welredor.android.config.ConfigProvider

/**
 * The metric tracker's config provider, got on first read like the error reporter's: the HTTP
 * client that fetches the configuration counts its requests through the metric tracker.
 */
internal class MetricConfigProvider(factory: () -> ConfigProvider) : ConfigProvider by ErrorReporterConfigProvider(factory)
