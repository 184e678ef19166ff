/*
 * Stand-in for Gradle's Kotlin DSL helpers, which ship only inside a Gradle distribution: the ones that
 * the project calls, each doing what its namesake does through the real Gradle API.
 */
package org.gradle.kotlin.dsl

import kotlin.reflect.KProperty
import org.gradle.api.DomainObjectCollection
import org.gradle.api.InvalidUserCodeException
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.file.ContentFilterable
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Plugin<*>> Project.apply() = pluginManager.apply(T::class.java)

inline fun <reified T : Any> Project.configure(noinline configuration: T.() -> Unit) =
    extensions.configure(T::class.java) { configuration() }

inline fun <reified T : Any> Project.the(): T = extensions.getByType(T::class.java)

fun Project.dependencies(configuration: DependencyHandler.() -> Unit) = dependencies.configuration()

fun Project.repositories(configuration: RepositoryHandler.() -> Unit) = repositories.configuration()

fun RepositoryHandler.maven(url: Any) = maven { setUrl(url) }

val ExtensionAware.extra get() = extensions.extraProperties

operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

operator fun <T> Provider<T>.getValue(thisRef: Any?, property: KProperty<*>): T = get()

fun ContentFilterable.expand(vararg properties: Pair<String, Any?>) = expand(mapOf(*properties))

/**
 * The receiver of a `tasks { }` block: the task container itself.
 */
class TaskContainerScope(val container: TaskContainer) : TaskContainer by container

operator fun TaskContainer.invoke(configuration: TaskContainerScope.() -> Unit) = TaskContainerScope(this).configuration()

/**
 * Configures the task of that name and type when it is realized.
 */
inline fun <reified T : Task> TaskContainer.named(name: String, noinline configuration: T.() -> Unit): TaskProvider<T> =
    named(name, T::class.java) { configuration() }

/**
 * Configures every object of that type in the collection, now and when added.
 */
inline fun <reified T : Any> DomainObjectCollection<in T>.withType(noinline configuration: T.() -> Unit) =
    withType(T::class.java) { configuration() }

inline fun <reified T : Any> PolymorphicDomainObjectContainer<in T>.create(name: String, noinline configuration: T.() -> Unit): T =
    create(name, T::class.java) { configuration() }

/**
 * Creates, at once, the object named after the property that it is delegated to.
 */
val <T : Any> NamedDomainObjectContainer<T>.creating get() = DomainObjectDelegateProvider { create(it) }

/**
 * Registers, lazily, the object named after the property that it is delegated to.
 */
val <T : Any> NamedDomainObjectContainer<T>.registering get() = DomainObjectDelegateProvider { register(it) }

/**
 * Makes the object of a `by creating` or `by registering` property when the property is declared.
 */
class DomainObjectDelegateProvider<T>(private val make: (String) -> T) {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>) = ExistingDomainObjectDelegate(make(property.name))
}

/**
 * Holds the object that a delegated property reads.
 */
class ExistingDomainObjectDelegate<T>(val delegate: T) {
    operator fun getValue(receiver: Any?, property: KProperty<*>): T = delegate
}

operator fun Project.provideDelegate(any: Any?, property: KProperty<*>) = PropertyDelegate(this)

/**
 * Reads the project property named after the delegated property: a missing one is null where the
 * property is nullable, and an error that names it where it is not.
 */
class PropertyDelegate(val project: Project) {
    inline operator fun <reified T> getValue(receiver: Any?, property: KProperty<*>): T {
        val value = project.findProperty(property.name)
        if (value == null && null !is T) {
            throw InvalidUserCodeException("Cannot get non-null property '${property.name}' on $project as it does not exist")
        }
        return value as T
    }
}
