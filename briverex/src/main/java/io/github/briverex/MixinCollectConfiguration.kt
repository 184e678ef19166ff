/*
 * Exposes the extension's mixin settings under shorter names; every property reads and writes
 * straight through to the extension, so no value is stored here.
 */
package io.github.briverex

class MixinCollectConfiguration(private val ext: GunpowderExtension) {
    var enabled: Boolean
        get() = ext.mixinEnabled
        set(enabled) { ext.mixinEnabled = enabled }

    var packageName: String
        get() = ext.mixinPackage
        set(packageName) { ext.mixinPackage = packageName }

    var name: String
        get() = ext.mixinName
        set(name) { ext.mixinName = name }

    var plugin: Boolean
        get() = ext.mixinPlugin
        set(plugin) { ext.mixinPlugin = plugin }
}
