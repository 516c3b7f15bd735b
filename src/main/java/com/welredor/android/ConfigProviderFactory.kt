package com.welredor.android

import com.welredor.android.config.ConfigProvider

/**
 * Hands on the instance's one config provider, so all parts share one fetch.
 */
internal class ConfigProviderFactory(private val welredor: Welredor) : () -> ConfigProvider {
    /**
     * The property is read on each call, not when the factory is made.
     */
    override fun invoke(): ConfigProvider = welredor.configProvider
}
