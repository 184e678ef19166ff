/*
 * Immutable data class holding one Double setting, compared and copied by value.
 */
package io.github.briverex.configs

data class SleepConfig(
    val sleepPercentage: Double
)
