/*
 * Binds a texture-drawing shader's two vertex attributes and six uniforms by name, then hands all
 * eight handles to requireAll on construction.
 */
package com.caldenex.camera_kit

internal class BlitProgram(id: Int) : ShaderProgram(id) {
    override val posAttr = attrib("aPos")
    override val uvAttr = attrib("aUv")
    val tex = uniform("uTex")
    val uvScaleX = uniform("uUvScaleX")
    val uvScaleY = uniform("uUvScaleY")
    val posScaleX = uniform("uPosScaleX")
    val posScaleY = uniform("uPosScaleY")
    val mirror = uniform("uMirror")

    init {
        requireAll(posAttr, uvAttr, tex, uvScaleX, uvScaleY, posScaleX, posScaleY, mirror)
    }
}
