package com.welredor.android.thirdparty

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.network.NetworkErrorHandler
import com.welredor.android.thirdparty.api.ThirdPartyDataApi

/** Placeholder until third-party data is fetched: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class ThirdPartyDataProviderImpl(
    thirdPartyDataApi: ThirdPartyDataApi,
    sessionIdProvider: SessionIdProviderImpl,
    thirdPartyDataRepositoryAdapter: RepositoryAdapter<Pair<Map<String, String>, Map<String, List<String>>>>,
    networkErrorHandler: NetworkErrorHandler
)
