package io.github.briverex

import org.gradle.api.Action

/**
 * Adapts a Kotlin function to a Gradle Action.
 */
class FunctionAction<T>(private val function: (T) -> Unit) : Action<T> {
    /**
     * Lets Kotlin lambdas be passed where Gradle APIs expect an Action.
     */
    override fun execute(t: T) = function(t)
}
