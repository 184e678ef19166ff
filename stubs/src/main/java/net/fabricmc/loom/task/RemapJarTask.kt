/*
 * Stand-in for Loom's remapJar task: no mappings can be had here, so its jar holds its input jar's
 * content with the names left as they are.
 */
package net.fabricmc.loom.task

import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.jvm.tasks.Jar

/**
 * Writes the remapped copy of [inputFile].
 */
abstract class RemapJarTask : Jar() {
    @get:InputFile
    abstract val inputFile: RegularFileProperty

    /**
     * [inputFile] under its other name.
     */
    @get:Internal
    val input: RegularFileProperty get() = inputFile

    init {
        from(inputFile.map { project.zipTree(it) })
    }
}
