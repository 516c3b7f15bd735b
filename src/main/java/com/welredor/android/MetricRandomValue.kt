/*
 * Produces a random integer from 1 to 100: nextInt(100) yields 0..99, and adding one shifts that
 * up.
 */
package com.welredor.android

import kotlin.random.Random

internal object MetricRandomValue : () -> Int {
    override fun invoke(): Int = Random.Default.nextInt(100) + 1
}
