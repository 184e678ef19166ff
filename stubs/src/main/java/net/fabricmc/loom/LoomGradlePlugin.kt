/*
 * Stand-in for Fabric Loom's plugin: Loom and the Minecraft toolchain behind it are not rebuilt. It applies
 * java, creates the configurations that a mod declares Minecraft, its mappings and mods in, and registers
 * remapJar.
 */
package net.fabricmc.loom

import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin

/**
 * Sets up a project for a Fabric mod.
 */
class LoomGradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.pluginManager.apply(JavaPlugin::class.java)
        for (name in listOf("minecraft", "mappings", "modApi", "modRuntimeOnly")) {
            project.configurations.create(name)
        }
        project.tasks.register("remapJar", RemapJarTask::class.java)
    }
}
