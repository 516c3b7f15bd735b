package com.welredor.android.event.api

/** Placeholder until events are published: its callers compile against it. */
internal interface EventApi
