package io.github.briverex

import org.gradle.api.Action
import org.gradle.api.JavaVersion
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.jvm.tasks.Jar

/**
 * The `gunpowder` extension that a build script fills.
 */
open class GunpowderExtension {
    lateinit var minecraftVersion: String
    var mappingsBuild = 1

    /**
     * The gunpowder version to depend on; null takes the latest release.
     */
    var version: String? = null

    var mixinEnabled = false
    var mixinPackage = ""
    var mixinName = ""
    var mixinPlugin = false

    var apiJarEnabled = false
    var apiPackage = ""

    /**
     * Runs on the apiJar task after the plugin has configured it.
     */
    var apiJarBlock: Jar.() -> Unit = {}

    /**
     * Adds the publishing repositories, given the user, the password and whether this is a snapshot.
     */
    var publishingBlock: RepositoryHandler.(String?, String?, Boolean) -> Unit = { _, _, _ -> }

    var javaVersion = JavaVersion.VERSION_16

    fun mixin(configure: Action<MixinCollectConfiguration>) = configure.execute(MixinCollectConfiguration(this))
}
