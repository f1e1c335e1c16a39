// Stand-in for the Flutter embedding (the engine that hosts the plugins): the activity binding,
// which hands the activity's permission results to the plugins' listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    /** Called by the engine with the activity's onRequestPermissionsResult; true when a listener took it. */
    fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray): Boolean =
        permissionListeners.toList().any { it.onRequestPermissionsResult(code, permissions, results) }
}
