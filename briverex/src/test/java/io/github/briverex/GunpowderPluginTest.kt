/*
 * Checks the gunpowder plugin through ProjectBuilder: each test builds a project in its own
 * temporary directory, writes gradle-local.properties, applies the plugin by id, fills the
 * extension and fires the after-evaluate broadcast, then inspects plugins, repositories,
 * dependencies, tasks, publications and the CurseForge artifact. Because after-evaluate runs
 * inside the helper, every extension setting a test needs must go in the configure lambda, not on
 * the returned project. Some tests go on to run copy specs or resolve configurations against a
 * Maven layout written into the temporary directory.
 */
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
import org.gradle.api.file.CopySpec
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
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
    /**
     * JUnit gives each test a fresh directory, so the projects of different tests share no files.
     */
    @TempDir
    lateinit var temp: File

    /**
     * properties becomes the whole of gradle-local.properties; the default turns publishing off,
     * and an empty string leaves publishEnabled undefined. configure runs after the Minecraft
     * version and mappings build are set, so a test can override either.
     */
    private fun project(
        properties: String = "publishEnabled=false",
        configure: GunpowderExtension.() -> Unit = {}
    ): Project {
        // createTempFile only reserves a unique name; deleting that file and making a directory in
        // its place gives every project its own folder, which matters because several tests build
        // two projects.
        val dir = File.createTempFile("mod", "", temp).apply { delete(); mkdir() }
        dir.resolve("gradle-local.properties").writeText(properties)
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // The extension exists only once the plugin is applied, so this must come before it is
        // filled.
        project.pluginManager.apply("io.github.briverex.gunpowder")
        project.the<GunpowderExtension>().apply {
            minecraftVersion = "1.17.1"
            mappingsBuild = 5
            configure()
        }
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    /**
     * Renders each declared dependency as group:name:version plus the first artifact's classifier;
     * listOfNotNull drops a null part, so a dependency with no classifier gives three parts. The
     * cast assumes every dependency is a ModuleDependency.
     */
    private fun Project.dependencies(configuration: String) = configurations.getByName(configuration).dependencies.map {
        listOfNotNull(it.group, it.name, it.version, (it as ModuleDependency).artifacts.firstOrNull()?.classifier).joinToString(":")
    }

    /**
     * A task's dependencies can be Task objects or names; tasks are mapped to their names so a
     * test can look for "remapJar" in both cases.
     */
    private fun Project.dependsOn(task: String) = tasks.getByName(task).dependsOn.map { if (it is Task) it.name else it }

    @Test
    fun `applies the plugins, the extension and java 16`() {
        val project = project()
        for (plugin in listOf(LoomGradlePlugin::class, KotlinPluginWrapper::class, Kapt3GradleSubplugin::class, ShadowPlugin::class,
                JavaPlugin::class, MavenPublishPlugin::class, CurseGradlePlugin::class)) {
            assertTrue(project.plugins.hasPlugin(plugin.java), plugin.toString())
        }
        val java = project.the<JavaPluginExtension>()
        // Java 16 comes from the extension's javaVersion default, as the test sets nothing.
        assertEquals(JavaVersion.VERSION_16, java.sourceCompatibility)
        assertEquals(JavaVersion.VERSION_16, java.targetCompatibility)
    }

    @Test
    fun `adds the repositories`() {
        // The cast assumes every repository the plugin adds is a Maven repository.
        val repositories = project().repositories.map { it as MavenArtifactRepository }
        // Five repositories in this order; subList(2, 4) covers indexes 2 and 3, the two checked
        // by URL.
        assertEquals(listOf("MavenRepo", "Google", "maven", "maven2", "martmists"), repositories.map { it.name })
        assertEquals(listOf("https://maven.nucleoid.xyz", "https://oss.sonatype.org/content/repositories/snapshots"),
            repositories.subList(2, 4).map { it.url.toString() })
    }

    @Test
    fun `reads gradle-local properties as strings`() {
        // The value 42 from the file must arrive as the string "42", not as a number.
        val project = project("publishEnabled=false\nanswer=42")
        assertEquals("42", project.extensions.extraProperties["answer"])
        val file = project.projectDir.resolve("gradle-local.properties").canonicalPath
        // Looks through this process's open file descriptors under /proc for one whose canonical
        // path is the properties file; a match means the reader left it open. Entries whose path
        // cannot be resolved count as no match.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { it.canonicalPath }.getOrNull() == file }, "left open")
    }

    @Test
    fun `declares the latest release or the chosen version`() {
        // No gunpowder version is set, so the mod dependencies use latest.release and kapt gets
        // nothing.
        val latest = project()
        assertEquals(listOf("com.mojang:minecraft:1.17.1"), latest.dependencies("minecraft"))
        // The yarn coordinate joins Minecraft version 1.17.1 and mappings build 5 with "+build."
        // and carries the v2 classifier.
        assertEquals(listOf("net.fabricmc:yarn:1.17.1+build.5:v2"), latest.dependencies("mappings"))
        assertEquals(listOf("io.github.briverex:gunpowder:latest.release"), latest.dependencies("modApi"))
        assertEquals(listOf("io.github.briverex:gunpowder:latest.release:runtime"), latest.dependencies("modRuntimeOnly"))
        assertEquals(listOf<String>(), latest.dependencies("kapt"))

        // With version 1.0.0 the mod dependencies get the Minecraft suffix, 1.0.0+1.17.1, while
        // the processor on kapt keeps the bare 1.0.0; this project also turns mixin on.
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
        // Writes a file-based Maven repository listing two gunpowder versions, each tagged after
        // the plus sign with a different Minecraft version.
        val repository = temp.resolve("repository")
        repository.resolve("io/github/briverex/gunpowder").mkdirs()
        repository.resolve("io/github/briverex/gunpowder/maven-metadata.xml").writeText(
            "<metadata><versioning><versions><version>1.0.0+1.17.1</version><version>1.1.0+1.18</version></versions></versioning></metadata>")
        for (version in listOf("1.0.0+1.17.1", "1.1.0+1.18")) {
            // Only dependency metadata is resolved below, so each version gets a minimal pom and
            // no jar.
            repository.resolve("io/github/briverex/gunpowder/$version/gunpowder-$version.pom").apply { parentFile.mkdirs() }.writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>io.github.briverex</groupId>" +
                    "<artifactId>gunpowder</artifactId><version>$version</version></project>")
        }
        // Clears the repositories after evaluation and adds only the local one, so version
        // selection sees only the two versions above.
        fun projectFor(minecraftVersion: String) = project { this.minecraftVersion = minecraftVersion }.also {
            it.repositories.clear()
            it.repositories.maven { setUrl(repository) }
        }

        val matching = projectFor("1.18")
        // Resolving the graph runs the plugin's selection rules; 1.1.0+1.18 is the candidate whose
        // tag matches Minecraft 1.18.
        val components = matching.configurations.getByName("modApi").incoming.resolutionResult.allComponents
        assertTrue(components.any { it.moduleVersion?.version == "1.1.0+1.18" })
        // After resolution the extension holds the chosen version without its +1.18 tag.
        assertEquals("1.1.0", matching.the<GunpowderExtension>().version)

        val other = projectFor("1.17.1")
        // For 1.17.1 resolution fails with 1.1.0+1.18 rejected by the selection rules; the message
        // can sit on any cause, so the whole chain is searched.
        val failure = assertThrows<Exception> { other.configurations.getByName("modApi").resolve() }
        assertTrue(generateSequence<Throwable>(failure) { it.cause }.any { "rejected by component selection rules: 1.1.0+1.18" in it.toString() })
        // A failed resolution leaves the extension's version null.
        assertNull(other.the<GunpowderExtension>().version)
    }

    @Test
    fun `shades, remaps and disables the plain jar`() {
        // Publishing on with version 2.0 makes the project version 2.0+1.17.1, which then appears
        // in the remapped jar name.
        val project = project("publishEnabled=true\npublishVersion=2.0")
        val shadowJar = project.tasks.getByName("shadowJar") as ShadowJar
        assertEquals("dev", shadowJar.archiveClassifier.get())
        assertTrue("/mappings/mappings.tiny" in shadowJar.excludes)
        // The shadowJar configurer appends shade to the task's configurations, so a list holding
        // only shade shows it started empty.
        assertEquals(listOf(project.configurations.getByName("shade")), shadowJar.configurations)
        assertEquals(project.buildDir.resolve("devlibs"), shadowJar.destinationDirectory.get().asFile)
        val remapJar = project.tasks.getByName("remapJar") as RemapJarTask
        // remapJar takes the shadow jar's output file as its input.
        assertEquals(shadowJar.archiveFile.get(), remapJar.inputFile.get())
        assertEquals(project.buildDir.resolve("libs/${project.name}-2.0+1.17.1.jar"), remapJar.archiveFile.get().asFile)
        assertFalse(project.tasks.getByName("jar").enabled)
        assertTrue("remapJar" in project.dependsOn("build"))
    }

    @Test
    fun `fills fabric mod json after kapt`() {
        // Writes a fabric.mod.json template with version and gunpowder placeholders, escaping the
        // dollar inside the raw string, then copies it through the processResources copy spec so
        // its expand runs, and returns the expanded text.
        fun expanded(project: Project) = project.buildDir.resolve("expanded").also { out ->
            project.file("src/main/resources/fabric.mod.json").apply { parentFile.mkdirs() }
                .writeText("""{"version": "${'$'}{version}", "gunpowder": "${'$'}{gunpowder}"}""")
            project.copy { into(out); with(project.tasks.getByName("processResources") as CopySpec) }
        }.resolve("fabric.mod.json").readText()

        val latest = project("publishEnabled=true\npublishVersion=2.0")
        assertTrue("kaptKotlin" in latest.dependsOn("processResources"))
        // Publishing gives the version 2.0+1.17.1, and the extension's null version expands to
        // "*".
        assertEquals("""{"version": "2.0+1.17.1", "gunpowder": "*"}""", expanded(latest))
        // With publishing off the project version stays unspecified, while a set extension version
        // is written unchanged.
        assertEquals("""{"version": "unspecified", "gunpowder": "1.0.0"}""", expanded(project { version = "1.0.0" }))
    }

    @Test
    fun `sets the publish version only when publishing is enabled`() {
        // publishEnabled counts as true regardless of case.
        assertEquals("2.0+1.17.1", project("publishEnabled=TRUE\npublishVersion=2.0").version)
        // Any other value, such as no, leaves the project version unset.
        assertEquals("unspecified", project("publishEnabled=no\npublishVersion=2.0").version)
        // An empty file leaves publishEnabled undefined, and reading it as a non-null property
        // throws an error that names it, so building the project fails.
        val failure = assertThrows<Throwable> { project("") }
        assertTrue(generateSequence(failure) { it.cause }.any { "'publishEnabled'" in it.message.orEmpty() })
    }

    @Test
    fun `hands the mixin settings to kapt`() {
        val project = project {
            mixin {
                packageName = "my.mod.mixin"
                name = "mymod"
                plugin = true
            }
        }
        val kapt = project.the<KaptExtension>()
        assertFalse(kapt.useBuildCache)
        // Each mixin setting becomes a kapt argument under a mixin. key, with plugin turned into
        // the string "true"; the other two arguments of the lookup are null.
        assertEquals(mapOf("mixin.package" to "my.mod.mixin", "mixin.name" to "mymod", "mixin.plugin" to "true"),
            kapt.getAdditionalArguments(project, null, null))
        val main = project.the<SourceSetContainer>().getByName("main")
        // kapt's generated resources folder is added to the main source set's resources.
        assertTrue(project.buildDir.resolve("generated/source/kapt/main/resources") in main.resources.srcDirs)
    }

    @Test
    fun `builds the api jar only when enabled`() {
        val project = project {
            apiJarEnabled = true
            apiPackage = "my.mod.api"
            // apiJarBlock runs after the plugin has configured the task, so it sees the classifier
            // "maven" and makes it "maven-api".
            apiJarBlock = { archiveClassifier.set(archiveClassifier.get() + "-api") }
        }
        val apiJar = project.tasks.getByName("apiJar") as Jar
        assertEquals("maven-api", apiJar.archiveClassifier.get())
        assertTrue(project.dependsOn("build").containsAll(listOf("remapJar", "apiJar")))
        // Stands for remapJar having run, which apiJar waits for.
        val remapJar = project.tasks.getByName("remapJar") as RemapJarTask
        remapJar.state.setOutcome(TaskExecutionOutcome.EXECUTED)
        val remapped = remapJar.archiveFile.get().asFile
        remapped.parentFile.mkdirs()
        // A remapped jar holding empty entries only: one class inside the api package, one outside
        // it, and the module file under META-INF.
        ZipOutputStream(remapped.outputStream()).use { zip ->
            for (entry in listOf("my/mod/api/Api.class", "my/mod/Mod.class", "META-INF/${project.name}.kotlin_module")) {
                zip.putNextEntry(ZipEntry(entry))
            }
        }
        val out = temp.resolve("api")
        // Using apiJar as a copy spec reads its sources without running the task.
        project.copy { into(out); with(apiJar) }
        // Only the api-package class, the kotlin_module file and the manifest come out, so the
        // class outside the api package is filtered away; names are compared without their
        // folders.
        assertEquals(setOf("Api.class", "${project.name}.kotlin_module", "MANIFEST.MF"), out.walk().filter { it.isFile }.map { it.name }.toSet())

        val without = project()
        // Without apiJarEnabled neither the apiJar task nor the api source set exists.
        assertNull(without.tasks.findByName("apiJar"))
        assertNull(without.the<SourceSetContainer>().findByName("api"))
    }

    @Test
    fun `sets the java and kotlin targets`() {
        val project = project { javaVersion = JavaVersion.VERSION_17 }
        for (task in project.tasks.withType(JavaCompile::class.java)) {
            // Java sources stay at 1.8 while the bytecode target follows javaVersion 17.
            assertEquals("1.8", task.sourceCompatibility)
            assertEquals("17", task.targetCompatibility)
        }
        for (task in project.tasks.withType(KotlinCompile::class.java)) {
            assertEquals("17", task.kotlinOptions.jvmTarget)
            assertTrue("-Xcontext-receivers" in task.kotlinOptions.freeCompilerArgs)
        }
    }

    @Test
    fun `publishes the mod with the api jar or the remapped jar`() {
        // Publishing is off, yet the user, password, version and snapshot flag still reach the
        // publication and publishingBlock.
        val withApi = project("publishEnabled=false\npublishUser=me\npublishPassword=secret\npublishVersion=3.0\npublishSnapshot=true") {
            apiJarEnabled = true
            // The repository name records the three arguments publishingBlock receives, so the
            // assertion below can check them.
            publishingBlock = { user, password, snapshot -> maven { name = "$user:$password:$snapshot"; setUrl(temp) } }
        }
        val mod = withApi.the<PublishingExtension>().publications.getByName("mod") as MavenPublication
        assertEquals(listOf(withApi.group.toString(), withApi.name, "3.0"), listOf(mod.groupId, mod.artifactId, mod.version))
        // With the api jar on, the publication holds the sources jar, the maven-classified jar as
        // the main artifact and the plain jar as runtime; the names start with test,
        // ProjectBuilder's default project name.
        assertEquals(listOf("sources" to "test-sources.jar", null to "test-maven.jar", "runtime" to "test.jar"),
            mod.artifacts.map { it.classifier to it.file.name })
        assertEquals(listOf("me:secret:true"), withApi.the<PublishingExtension>().repositories.names.toList())

        val plainMod = project().the<PublishingExtension>().publications.getByName("mod") as MavenPublication
        // No publishVersion is set here, so the publication version is unspecified.
        assertEquals("unspecified", plainMod.version)
        // Without the api jar the plain jar is the main artifact and there is no runtime artifact.
        assertEquals(listOf("sources" to "test-sources.jar", null to "test.jar"),
            plainMod.artifacts.map { it.classifier to it.file.name })
    }

    @Test
    fun `names the curseforge upload`() {
        // publishSnapshot=True reads as true, so the display name gets the version 2.0 before
        // .jar; the non-snapshot name below lacks it.
        val snapshot = project("publishEnabled=true\npublishVersion=2.0\npublishSnapshot=True")
        val artifact = snapshot.the<CurseExtension>().mainArtifact!!
        assertEquals("remapJar", (artifact.artifact as TaskProvider<*>).name)
        assertEquals("gunpowder-2.0+1.17.1-2.0.jar", artifact.displayName)
        // The relations added through RequiredMcDependency require gunpowder-mc.
        assertEquals(listOf("gunpowder-mc"), artifact.relations.requiredDependencies)
        assertEquals("gunpowder-2.0+1.17.1.jar", project("publishEnabled=true\npublishVersion=2.0").the<CurseExtension>().mainArtifact!!.displayName)
    }
}
