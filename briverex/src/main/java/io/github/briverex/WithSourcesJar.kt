/*
 * Turns on the Java plugin's sources jar, which registers the sourcesJar task.
 */
package io.github.briverex

import org.gradle.api.plugins.JavaPluginExtension

internal object WithSourcesJar : (JavaPluginExtension) -> Unit {

    override fun invoke(javaPluginExtension: JavaPluginExtension) {
        javaPluginExtension.withSourcesJar()
    }
}
