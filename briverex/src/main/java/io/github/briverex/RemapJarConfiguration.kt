/*
 * Sets the remap task's input to the shadow task's archive file, so the shaded jar is the one that
 * gets remapped.
 */
package io.github.briverex

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.tasks.TaskProvider

class RemapJarConfiguration(private val shadowJar: TaskProvider<*>) : (RemapJarTask) -> Unit {
    override fun invoke(task: RemapJarTask) {
        task.inputFile.set((shadowJar.get() as ShadowJar).archiveFile)
    }
}
