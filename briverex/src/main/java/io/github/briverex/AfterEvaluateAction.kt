/*
 * Runs once the project has been evaluated: reads the gunpowder extension and four publish project
 * properties, then hands each of five extensions to its own configuring function. Each publish
 * value goes on as a property delegate paired with the matching DelegatedProperties member, whose
 * name is the project property that the delegate looks up when it is read. Only publishSnapshot is
 * read here, turned into a Boolean for publishing; the others are read later by the configurers.
 */
package io.github.briverex

import org.gradle.api.Action
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.kotlin.dsl.provideDelegate
import org.gradle.kotlin.dsl.the

/**
 * Configures kapt, the source sets, the java extension, publishing and CurseForge once the build
 * script has filled in the gunpowder extension.
 */
class AfterEvaluateAction : Action<Project> {
    /**
     * Filled at the start of execute, before any configurer is made; reading it before execute
     * runs throws.
     */
    lateinit var ext: GunpowderExtension

    override fun execute(afterEvaluate: Project) {
        ext = afterEvaluate.the()
        val publishUser = afterEvaluate.provideDelegate(this, DelegatedProperties::publishUser)
        val publishPassword = afterEvaluate.provideDelegate(this, DelegatedProperties::publishPassword)
        val publishVersion = afterEvaluate.provideDelegate(this, DelegatedProperties::publishVersion)
        val publishSnapshot = afterEvaluate.provideDelegate(this, DelegatedProperties::publishSnapshot)
        // The nullable type argument makes a missing publishSnapshot read as null rather than
        // throw, and a null gives false; only a value equal to "true" ignoring case gives true, so
        // "True" counts.
        val isSnapshot = publishSnapshot.getValue<String?>(this, DelegatedProperties::publishSnapshot).toBoolean()

        with(afterEvaluate.extensions) {
            configure(KaptExtensionType(), FunctionAction(KaptExtensionConfig(this@AfterEvaluateAction)))
            configure(SourceSetContainerType(), FunctionAction(SourceSetsConfig(afterEvaluate)))
            configure(JavaPluginExtensionType(), FunctionAction(WithSourcesJar))
            configure(PublishingExtensionType(), FunctionAction(PublishingConfig(
                this@AfterEvaluateAction, afterEvaluate,
                publishUser, DelegatedProperties::publishUser,
                publishPassword, DelegatedProperties::publishPassword,
                isSnapshot,
                publishVersion, DelegatedProperties::publishVersion
            )))
            configure(CurseExtensionType(), FunctionAction(CurseConfig(
                afterEvaluate,
                publishSnapshot, DelegatedProperties::publishSnapshot,
                publishVersion, DelegatedProperties::publishVersion
            )))
        }
    }
}

/**
 * Names the values that the helper classes read through delegates, as a local delegated property
 * of the same name would.
 */
internal interface DelegatedProperties {
    val shade: NamedDomainObjectProvider<Configuration>
    val publishUser: String?
    val publishPassword: String?
    val publishVersion: String?
    val publishSnapshot: String?
}
