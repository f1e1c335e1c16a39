// Stand-in for the Flutter embedding (the engine that hosts the plugins), which no registry here
// serves: only what the plugins and the example call.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plugin: its messenger and texture registry. */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger, val textureRegistry: TextureRegistry)
}
