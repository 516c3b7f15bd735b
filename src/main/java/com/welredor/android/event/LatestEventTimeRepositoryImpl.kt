package com.welredor.android.event

import com.welredor.android.common.RepositoryAdapter
import java.util.Date

/** Placeholder until the latest event time is kept: its callers compile against it. */
@Suppress("UNUSED_PARAMETER")
internal class LatestEventTimeRepositoryImpl(adapter: RepositoryAdapter<Pair<String, Date>>)
