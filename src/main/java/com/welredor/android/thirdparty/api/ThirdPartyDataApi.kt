package com.welredor.android.thirdparty.api

/** Placeholder until third-party data is fetched: its callers compile against it. */
internal interface ThirdPartyDataApi
