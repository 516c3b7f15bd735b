package com.welredor.android.event

/** Placeholder until events are tracked: its callers compile against it. */
internal class VisitIdProviderImpl : VisitIdProvider
