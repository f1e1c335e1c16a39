/*
 * Resolves the still-image shader's two attributes and eight uniforms. It has no texture-matrix
 * uniform, and every location is checked at construction.
 */
package com.caldenex.camera_kit

internal class StillProgram(id: Int) : ShaderProgram(id) {
    override val posAttr = attrib("aPos")
    override val uvAttr = attrib("aUv")
    val tex = uniform("uTex")
    val texel = uniform("uTexel")
    val beauty = uniform("uBeauty")
    val portrait = uniform("uPortrait")
    val mat0 = uniform("uMat0")
    val mat1 = uniform("uMat1")
    val mat2 = uniform("uMat2")
    val offset = uniform("uOffset")

    init {
        requireAll(posAttr, uvAttr, tex, texel, beauty, portrait, mat0, mat1, mat2, offset)
    }
}
