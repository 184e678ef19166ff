package io.github.briverex

import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.reflect.TypeOf

/**
 * The [JavaPluginExtension] type reference.
 */
class JavaPluginExtensionType : TypeOf<JavaPluginExtension>()
