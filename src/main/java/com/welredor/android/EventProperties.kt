package com.welredor.android

/** The properties of a tracked event. */
typealias EventProperties = Map<String, Any?>
