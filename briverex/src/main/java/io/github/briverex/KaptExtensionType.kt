package io.github.briverex

import org.gradle.api.reflect.TypeOf
import org.jetbrains.kotlin.gradle.plugin.KaptExtension

/**
 * The [KaptExtension] type reference.
 */
class KaptExtensionType : TypeOf<KaptExtension>()
