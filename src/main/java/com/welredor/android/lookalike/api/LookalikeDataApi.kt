package com.welredor.android.lookalike.api

/** Placeholder until lookalike data is fetched: its callers compile against it. */
internal interface LookalikeDataApi
