package com.welredor.android.config

import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Observable

/**
 * A consumer can get two configurations in quick succession, the cached one and then the fetched
 * one.
 */
internal interface ConfigProvider {
    /** The cached configuration first, when there is one, then each one fetched. */
    val configuration: Observable<SdkConfiguration>
}
