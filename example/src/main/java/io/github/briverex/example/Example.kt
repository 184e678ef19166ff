/*
 * Builds a temporary project from a copy of the mod folder, named example-mod in group
 * com.example, applies the plugin and fills the extension with mixin and the api jar on, then
 * fires after-evaluate by hand. It then prints the declared dependencies of five configurations,
 * the three jar paths relative to the project, the mod publication with its artifacts and the
 * CurseForge display name. Last, it runs the processResources copy spec and prints the expanded
 * fabric.mod.json.
 */
package io.github.briverex.example

import com.matthewprenger.cursegradle.CurseExtension
import io.github.briverex.GunpowderExtension
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.artifacts.ModuleDependency
import org.gradle.api.file.CopySpec
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.the
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does Gradle's part for the sample mod in mod/: applies the plugin, fills the gunpowder extension as
 * a build script would, fires the after-evaluate hooks and prints what a user looks at after a build.
 */
fun main() {
    // Working on a copy keeps generated files out of mod/; the source is resolved against the
    // working directory, and a missing mod folder makes the copy throw.
    val work = Files.createTempDirectory("gunpowder-example").toFile()
    File("mod").copyRecursively(work.resolve("mod"))
    val project = ProjectBuilder.builder().withName("example-mod").withProjectDir(work.resolve("mod")).build()
    project.group = "com.example"
    project.pluginManager.apply("io.github.briverex.gunpowder")
    project.the<GunpowderExtension>().apply {
        minecraftVersion = "1.17.1"
        mappingsBuild = 61
        mixin {
            enabled = true
            packageName = "com.example.mod.mixin"
            name = "example"
        }
        apiJarEnabled = true
        apiPackage = "com.example.mod.api"
    }
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)

    println("Dependencies:")
    for (configuration in listOf("minecraft", "mappings", "modApi", "modRuntimeOnly", "kapt")) {
        for (dependency in project.configurations.getByName(configuration).dependencies) {
            // Each artifact's classifier gets a colon in front, so a dependency with none prints
            // nothing extra and a runtime one ends in :runtime.
            val classifier = (dependency as ModuleDependency).artifacts.joinToString("") { ":" + it.classifier }
            println("  $configuration ${dependency.group}:${dependency.name}:${dependency.version}$classifier")
        }
    }
    println("Jars:")
    for (task in listOf("shadowJar", "remapJar", "apiJar")) {
        println("  $task: ${(project.tasks.getByName(task) as Jar).archiveFile.get().asFile.relativeTo(project.projectDir)}")
    }
    val mod = project.the<PublishingExtension>().publications.getByName("mod") as MavenPublication
    println("Publication mod ${mod.groupId}:${mod.artifactId}:${mod.version}:")
    for (artifact in mod.artifacts) {
        println("  ${artifact.file.name}, classifier ${artifact.classifier}")
    }
    // A project with no main artifact prints null here instead of throwing.
    println("CurseForge: ${project.the<CurseExtension>().mainArtifact?.displayName}")
    val resources = work.resolve("resources")
    project.copy { into(resources); with(project.tasks.getByName("processResources") as CopySpec) }
    println("fabric.mod.json:")
    print(resources.resolve("fabric.mod.json").readText())
    // Gradle's services keep threads running that only a build's end would stop.
    exitProcess(0)
}
