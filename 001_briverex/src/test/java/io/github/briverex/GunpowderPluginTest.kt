package io.github.briverex

import com.github.jengelman.gradle.plugins.shadow.ShadowPlugin
import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import com.matthewprenger.cursegradle.CurseExtension
import com.matthewprenger.cursegradle.CurseGradlePlugin
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.fabricmc.loom.LoomGradlePlugin
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.ModuleDependency
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.the
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.internal.Kapt3GradleSubplugin
import org.jetbrains.kotlin.gradle.plugin.KaptExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinPluginWrapper
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Applies the plugin by its id to a fresh project, fills the extension as a build script would,
 * fires the after-evaluate hooks and checks what each job gives.
 */
class GunpowderPluginTest {
    @TempDir
    lateinit var temp: File

    private fun project(
        properties: String = "publishEnabled=false",
        configure: GunpowderExtension.() -> Unit = {}
    ): Project {
        val dir = File.createTempFile("mod", "", temp).apply { delete(); mkdir() }
        dir.resolve("gradle-local.properties").writeText(properties)
        dir.resolve("src/main/resources").mkdirs()
        dir.resolve("src/main/resources/fabric.mod.json").writeText("""{"version": "${'$'}{version}", "gunpowder": "${'$'}{gunpowder}"}""")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("io.github.briverex.gunpowder")
        project.the<GunpowderExtension>().apply {
            minecraftVersion = "1.17.1"
            mappingsBuild = 5
            configure()
        }
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    private fun Project.dependencies(configuration: String) = configurations.getByName(configuration).dependencies.map {
        listOfNotNull(it.group, it.name, it.version, (it as ModuleDependency).artifacts.firstOrNull()?.classifier).joinToString(":")
    }

    private fun Project.dependsOn(task: String) = tasks.getByName(task).dependsOn.map { if (it is Task) it.name else it }

    @Test
    fun `applies the plugins, the extension and java 16`() {
        val project = project()
        for (plugin in listOf(LoomGradlePlugin::class, KotlinPluginWrapper::class, Kapt3GradleSubplugin::class, ShadowPlugin::class,
                JavaPlugin::class, MavenPublishPlugin::class, CurseGradlePlugin::class)) {
            assertTrue(project.plugins.hasPlugin(plugin.java), plugin.toString())
        }
        val java = project.the<JavaPluginExtension>()
        assertEquals(JavaVersion.VERSION_16, java.sourceCompatibility)
        assertEquals(JavaVersion.VERSION_16, java.targetCompatibility)
    }

    @Test
    fun `adds the repositories`() {
        val repositories = project().repositories.map { it as MavenArtifactRepository }
        assertEquals(listOf("MavenRepo", "Google", "maven", "maven2", "martmists"), repositories.map { it.name })
        assertEquals(listOf("https://maven.nucleoid.xyz", "https://oss.sonatype.org/content/repositories/snapshots"),
            repositories.subList(2, 4).map { it.url.toString() })
    }

    @Test
    fun `reads gradle-local properties as strings`() {
        val project = project("publishEnabled=false\nanswer=42")
        assertEquals("42", project.extensions.extraProperties["answer"])
    }

    @Test
    fun `declares the latest release or the chosen version`() {
        val latest = project()
        assertEquals(listOf("com.mojang:minecraft:1.17.1"), latest.dependencies("minecraft"))
        assertEquals(listOf("net.fabricmc:yarn:1.17.1+build.5:v2"), latest.dependencies("mappings"))
        assertEquals(listOf("io.github.briverex:gunpowder:latest.release"), latest.dependencies("modApi"))
        assertEquals(listOf("io.github.briverex:gunpowder:latest.release:runtime"), latest.dependencies("modRuntimeOnly"))
        assertEquals(listOf<String>(), latest.dependencies("kapt"))

        val chosen = project {
            version = "1.0.0"
            mixin { enabled = true }
        }
        assertEquals(listOf("io.github.briverex:gunpowder:1.0.0+1.17.1"), chosen.dependencies("modApi"))
        assertEquals(listOf("io.github.briverex:gunpowder:1.0.0+1.17.1:runtime"), chosen.dependencies("modRuntimeOnly"))
        assertEquals(listOf("io.github.briverex:gunpowder-processor:1.0.0"), chosen.dependencies("kapt"))
    }

    @Test
    fun `resolves only gunpowder versions built for the minecraft version`() {
        val repository = temp.resolve("repository")
        repository.resolve("io/github/briverex/gunpowder").mkdirs()
        repository.resolve("io/github/briverex/gunpowder/maven-metadata.xml").writeText(
            "<metadata><versioning><versions><version>1.0.0+1.17.1</version><version>1.1.0+1.18</version></versions></versioning></metadata>")
        for (version in listOf("1.0.0+1.17.1", "1.1.0+1.18")) {
            repository.resolve("io/github/briverex/gunpowder/$version/gunpowder-$version.pom").apply { parentFile.mkdirs() }.writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>io.github.briverex</groupId>" +
                    "<artifactId>gunpowder</artifactId><version>$version</version></project>")
        }
        fun projectFor(minecraftVersion: String) = project { this.minecraftVersion = minecraftVersion }.also {
            it.repositories.clear()
            it.repositories.maven { setUrl(repository) }
        }

        val matching = projectFor("1.18")
        val components = matching.configurations.getByName("modApi").incoming.resolutionResult.allComponents
        assertTrue(components.any { it.moduleVersion?.version == "1.1.0+1.18" })
        assertEquals("1.1.0", matching.the<GunpowderExtension>().version)

        val other = projectFor("1.17.1")
        val failure = assertThrows<Exception> { other.configurations.getByName("modApi").resolve() }
        assertTrue(generateSequence<Throwable>(failure) { it.cause }.any { "rejected by component selection rules: 1.1.0+1.18" in it.toString() })
        assertNull(other.the<GunpowderExtension>().version)
    }
}
