/*
 * Wraps the main shader program by looking up two vertex attributes and nine uniforms by name,
 * including a texture transform matrix. Construction fails if any of them is missing.
 */
package com.caldenex.camera_kit

// ---------- Shader 程序 ----------
internal class MainProgram(id: Int) : ShaderProgram(id) {
    override val posAttr: Int = attrib("aPos")
    override val uvAttr: Int = attrib("aUv")
    val tex = uniform("uTex")
    val texMatrix = uniform("uTexMatrix")
    val texel = uniform("uTexel")
    val beauty = uniform("uBeauty")
    val portrait = uniform("uPortrait")
    val mat0 = uniform("uMat0")
    val mat1 = uniform("uMat1")
    val mat2 = uniform("uMat2")
    val offset = uniform("uOffset")

    /**
     * Runs after the property initializers above, so every location is already resolved when
     * checked.
     */
    init {
        requireAll(posAttr, uvAttr, tex, texMatrix, texel, beauty, portrait, mat0, mat1, mat2, offset)
    }
}
