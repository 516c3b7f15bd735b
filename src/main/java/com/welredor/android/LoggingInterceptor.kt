package com.welredor.android

import com.welredor.android.common.LoggerImpl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Logs each request and its answer (method, URL, status, size and time) at verbose level.
 */
internal fun OkHttpClient.Builder.addLoggingInterceptor(): OkHttpClient.Builder =
    addInterceptor(HttpLoggingInterceptor { LoggerImpl.v(it) }.setLevel(HttpLoggingInterceptor.Level.BASIC))
