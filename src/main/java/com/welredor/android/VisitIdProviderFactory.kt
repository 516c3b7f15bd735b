/*
 * Creates a fresh VisitIdProviderImpl each time it is invoked and never reuses one.
 */
package com.welredor.android

import com.welredor.android.event.VisitIdProviderImpl

internal object VisitIdProviderFactory : () -> VisitIdProviderImpl {
    override fun invoke(): VisitIdProviderImpl {
        return VisitIdProviderImpl()
    }
}
