package com.welredor.android.engine

/** Placeholder until the engine runs: its callers compile against it. */
interface EngineTracker
