package com.welredor.android

import com.welredor.android.config.ConfigProvider
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable

/**
 * Gets the config provider only when the configuration is first read. The config provider's
 * own parts report errors, so making it while the error reporter is made would loop.
 */
internal class ErrorReporterConfigProvider(factory: () -> ConfigProvider) : ConfigProvider {
    /**
     * The factory runs on the first read of configuration. Later reads reuse its provider, and
     * Kotlin's default lazy is synchronized.
     */
    private val configProvider by lazy(factory)

    override val configuration: Observable<SdkConfiguration>
        get() = configProvider.configuration
}
