package com.welredor.android.engine.api

/** Placeholder until the engine runs: its callers compile against it. */
internal interface ScriptApi
