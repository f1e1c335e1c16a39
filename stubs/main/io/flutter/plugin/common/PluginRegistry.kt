// Stand-in for the Flutter embedding (the engine that hosts the plugins): the permission listener.
package io.flutter.plugin.common

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
