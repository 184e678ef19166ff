/*
 * Turns off the kapt build cache and passes three mixin settings from the plugin extension as
 * annotation processor arguments.
 */
package io.github.briverex

import org.jetbrains.kotlin.gradle.plugin.KaptExtension

/**
 * Utility class to hold kapt extension configuration code.
 */
internal class KaptExtensionConfig(private val afterEvaluate: AfterEvaluateAction) : (KaptExtension) -> Unit {

    override fun invoke(kapt: KaptExtension) = with(kapt) {
        useBuildCache = false

        arguments {
            arg("mixin.package", afterEvaluate.ext.mixinPackage)
            arg("mixin.name", afterEvaluate.ext.mixinName)
            // Unlike the two values above, the plugin value goes through toString before it is
            // passed.
            arg("mixin.plugin", afterEvaluate.ext.mixinPlugin.toString())
        }
    }
}
