// Stand-in for the Flutter engine's embedding API: the engine is a host program that no registry serves.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T = arguments as T
}
