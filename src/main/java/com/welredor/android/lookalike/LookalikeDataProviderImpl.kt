package com.welredor.android.lookalike

import com.welredor.android.common.RepositoryAdapter
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.network.NetworkErrorHandler

/** Placeholder until lookalike data is fetched: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class LookalikeDataProviderImpl(
    projectId: String,
    api: LookalikeDataApi,
    sessionIdProvider: SessionIdProviderImpl,
    lookalikeDataRepositoryAdapter: RepositoryAdapter<LookalikeData>,
    networkErrorHandler: NetworkErrorHandler
)
