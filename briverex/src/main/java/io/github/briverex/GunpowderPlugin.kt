package io.github.briverex

import com.github.jengelman.gradle.plugins.shadow.ShadowPlugin
import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import com.martmists.commons.martmists
import com.matthewprenger.cursegradle.CurseGradlePlugin
import java.util.Properties
import net.fabricmc.loom.LoomGradlePlugin
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.JavaVersion
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.publish.maven.plugins.MavenPublishPlugin
import org.gradle.kotlin.dsl.ExistingDomainObjectDelegate
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.dependencies
import org.gradle.kotlin.dsl.extra
import org.gradle.kotlin.dsl.getValue
import org.gradle.kotlin.dsl.invoke
import org.gradle.kotlin.dsl.maven
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.provideDelegate
import org.gradle.kotlin.dsl.registering
import org.gradle.kotlin.dsl.repositories
import org.gradle.kotlin.dsl.the
import org.gradle.kotlin.dsl.withType
import org.gradle.language.jvm.tasks.ProcessResources
import org.jetbrains.kotlin.gradle.internal.Kapt3GradleSubplugin
import org.jetbrains.kotlin.gradle.plugin.KotlinPluginWrapper

class GunpowderPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // Registered before the gunpowder extension exists. The hook runs only after the build
        // script is evaluated, so by then the extension has been created further down in apply and
        // the script's values on it can be read.
        project.afterEvaluate {
            setupAfterEvaluate(this)
        }

        // Apply plugins
        setupPlugins(project)

        // Read gradle-local.properties
        setupProperties(project)

        // Setup tasks
        setupTasks(project)

        // Project extensions
        setupExtensions(project)

        // Default repositories
        setupDependencies(project)
    }

    private fun setupTasks(project: Project) {
        // Setup Configurations
        val shade by project.configurations.registering
        // The shade configuration is made through a delegate, and that wrapper is passed to the
        // lambdas. Calling shade.get() later creates the configuration on the spot.
        val shadeDelegate = ExistingDomainObjectDelegate(shade)

        // Setup task
        project.tasks {
            withType<ProcessResources>(SetupTasksProcessResourcesLambda(project, shadeDelegate, DelegatedProperties::shade))

            named("jar", disableAction)

            val shadowJar by named<ShadowJar>("shadowJar") {
                SetupTasksShadowJarLambda(project, shadeDelegate, DelegatedProperties::shade)(this)
                // Keeps the mappings file out of the dev jar.
                exclude("/mappings/mappings.tiny")
                archiveClassifier.set("dev")
                // This list replaces the shadow plugin's default configurations. Only dependencies
                // put in shade are bundled into the fat jar.
                configurations = listOf(shade.get())
            }

            val remapJar = named<RemapJarTask>("remapJar") {
                // remapJar takes the shaded dev jar as its input. The remapped jar therefore
                // contains the shaded dependencies.
                input.set(shadowJar.archiveFile)
                // With no classifier, the remapped jar is the main artifact, while the shaded jar
                // keeps the "dev" classifier.
                archiveClassifier.set(null as String?)
            }

            project.afterEvaluate(SetupTasksAction(this, remapJar, SetupTasksAction::remapJar))
        }
    }

    private fun setupAfterEvaluate(project: Project) {
        val ext = project.the<GunpowderExtension>()

        // These rules run later, whenever a configuration is resolved. They do not run at this
        // point in setupAfterEvaluate.
        project.configurations.all {
            resolutionStrategy {
                componentSelection {
                    all {
                        if (candidate.group == "io.github.briverex" && candidate.module == "gunpowder") {
                            // For example, candidate "1.2.0+1.17.1" gives parts ["1.2.0",
                            // "1.17.1"]. It is accepted only if minecraftVersion is "1.17.1", and
                            // then ext.version becomes "1.2.0". A version with no "+" gives one
                            // part, so last() and first() are both the whole string.
                            val parts = candidate.version.split("+")
                            if (parts.last() != ext.minecraftVersion) {
                                reject("Version should match minecraft version ${ext.minecraftVersion}, got ${candidate.version}")
                            } else {
                                ext.version = parts.first()
                            }
                        }
                    }
                }
            }
        }

        // Main dependencies
        project.dependencies {
            add("minecraft", "com.mojang:minecraft:${ext.minecraftVersion}")
            add("mappings", "net.fabricmc:yarn:${ext.minecraftVersion}+build.${ext.mappingsBuild}:v2")

            // With no pinned version, Gradle asks for latest.release. The rule above rejects any
            // release whose "+" suffix names another Minecraft version.
            if (ext.version == null) {
                // Fetch latest release
                add("modApi", "io.github.briverex:gunpowder:latest.release")
                add("modRuntimeOnly", "io.github.briverex:gunpowder:latest.release:runtime")
            } else {
                // Use specified version
                add("modApi", "io.github.briverex:gunpowder:${ext.version}+${ext.minecraftVersion}")
                add("modRuntimeOnly", "io.github.briverex:gunpowder:${ext.version}+${ext.minecraftVersion}:runtime")
            }

            if(ext.mixinEnabled) {
                // Unlike the modApi coordinate, the processor version has no "+minecraftVersion"
                // suffix.
                add("kapt", "io.github.briverex:gunpowder-processor:" + (ext.version ?: "latest.release"))
            }
        }
    }

    private fun setupProperties(project: Project) {
        // The file is optional and is read relative to this project's directory.
        val f = project.projectDir.resolve("gradle-local.properties")
        if(f.exists()) {
            val props = Properties()
            f.inputStream().use { props.load(it) }
            // Every entry becomes a string extra property. This runs before the afterEvaluate
            // hooks, so publishEnabled and publishVersion can be supplied from this file.
            for((k, v) in props) {
                project.extra.set(k.toString(), v.toString())
            }
        }
    }

    private fun setupPlugins(project: Project) {
        // Plugins
        project.apply<LoomGradlePlugin>()
        project.apply<KotlinPluginWrapper>()
        project.apply<Kapt3GradleSubplugin>()
        project.apply<ShadowPlugin>()
        project.apply<JavaPlugin>()
        project.apply<MavenPublishPlugin>()
        project.apply<CurseGradlePlugin>()
    }

    private fun setupExtensions(project: Project) {
        // Created as the extension named "gunpowder", which setupAfterEvaluate later reads back
        // with the<GunpowderExtension>().
        val ext = project.extensions.create("gunpowder", GunpowderExtension::class.java)

        // Configure java version
        project.configure<JavaPluginExtension> {
            // Both source and target are set to Java 16.
            sourceCompatibility = JavaVersion.VERSION_16
            targetCompatibility = JavaVersion.VERSION_16
        }

        // Publishing settings from the project properties
        project.afterEvaluate {
            // The delegate looks the value up by name among the project's properties, which
            // include the extras from setupProperties.
            val publishEnabled: String by project
            // toBoolean() gives true only for "true", in any letter case. Any other value, such as
            // "yes", leaves project.version unchanged.
            if (publishEnabled.toBoolean()) {
                val publishVersion: String by project
                // E.g. publishVersion "1.0.0" with Minecraft "1.17.1" gives "1.0.0+1.17.1", the
                // same shape that the gunpowder version rule in setupAfterEvaluate checks.
                project.version = "$publishVersion+${ext.minecraftVersion}"
            }
        }

        // Publishing and CurseForge, after the version is set
        project.afterEvaluate(AfterEvaluateAction())
    }

    private fun setupDependencies(project: Project) {
        // These repositories are added for every project that uses the plugin, before the build
        // script adds its own.
        project.repositories {
            mavenCentral()
            google()
            maven("https://maven.nucleoid.xyz")
            maven("https://oss.sonatype.org/content/repositories/snapshots")
            martmists()
        }
    }
}
