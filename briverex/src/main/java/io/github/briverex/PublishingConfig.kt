/*
 * Sets up Maven publishing for the project. Repository setup is handed to the extension's
 * publishingBlock together with the publish credentials and the snapshot flag. A single
 * publication named mod is built from the project's group, name and version. It always carries the
 * sources jar, and which jar is the main artifact depends on whether the API jar is enabled.
 */
package io.github.briverex

import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.kotlin.dsl.PropertyDelegate
import org.gradle.kotlin.dsl.create
import kotlin.reflect.KProperty

/**
 * Utility class to hold publishing extension configuration code.
 */
internal class PublishingConfig(
    private val afterEvaluate: AfterEvaluateAction,
    private val afterEvaluateProject: Project,
    private val publishUser: PropertyDelegate,
    private val publishUserMetadata: KProperty<*>,
    private val publishPassword: PropertyDelegate,
    private val publishPasswordMetadata: KProperty<*>,
    private val isSnapshot: Boolean,
    private val publishVersion: PropertyDelegate,
    private val publishVersionMetadata: KProperty<*>
) : (PublishingExtension) -> Unit {

    override fun invoke(publishing: PublishingExtension) = with(publishing) {
        repositories {
            // The credentials are read from property delegates with a null receiver, and
            // publishingBlock alone decides which repositories are added.
            afterEvaluate.ext.publishingBlock(
                this,
                publishUser.getValue(null, publishUserMetadata),
                publishPassword.getValue(null, publishPasswordMetadata),
                isSnapshot
            )
        }

        publications {
            create<MavenPublication>("mod") {
                groupId = afterEvaluateProject.group.toString()
                artifactId = afterEvaluateProject.name
                // When the publish version is unset, the project version is used instead. For
                // example, null with project version 1.0 gives 1.0.
                version = publishVersion.getValue<String?>(null, publishVersionMetadata) ?: afterEvaluateProject.version.toString()

                // tasks.named needs a sourcesJar task to already be registered and throws if none
                // exists.
                artifact(afterEvaluateProject.tasks.named("sourcesJar")) {
                    classifier = "sources"
                }

                // Only one artifact can have the empty classifier. With the API jar enabled,
                // apiJar takes it and remapJar is published as runtime; otherwise remapJar takes
                // it.
                if (afterEvaluate.ext.apiJarEnabled) {
                    artifact(afterEvaluateProject.tasks.named("apiJar")) {
                        classifier = ""
                    }

                    artifact(afterEvaluateProject.tasks.named("remapJar")) {
                        classifier = "runtime"
                    }
                } else {
                    artifact(afterEvaluateProject.tasks.named("remapJar")) {
                        classifier = ""
                    }
                }
            }
        }
    }
}
