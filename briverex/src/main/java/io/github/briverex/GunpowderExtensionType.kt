package io.github.briverex

import org.gradle.api.reflect.TypeOf

/**
 * Type token for looking up the GunpowderExtension.
 */
class GunpowderExtensionType : TypeOf<GunpowderExtension>()
