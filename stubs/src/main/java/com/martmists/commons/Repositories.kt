/*
 * Stand-in for com.martmists.commons: adds its maker's Maven repository.
 */
package com.martmists.commons

import org.gradle.api.artifacts.dsl.RepositoryHandler

fun RepositoryHandler.martmists() = maven {
    name = "martmists"
    setUrl("https://maven.martmists.com/releases")
}
