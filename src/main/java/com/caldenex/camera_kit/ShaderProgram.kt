/*
 * Forms the base for GL shader wrappers. Subclasses resolve locations through attrib and uniform
 * during construction and then pass them to requireAll. Drawing code calls bindGeometry to point
 * the position and optional UV attributes at a quad.
 */
package com.caldenex.camera_kit

import android.opengl.GLES20
import java.nio.FloatBuffer

// program 骨架：记录 attribute / uniform 定位。名字找不到时 GL 返回 -1，相关写入会被
// 静默丢弃，表面症状是效果缺失且难以定位，故在构造处 fail loud。
internal abstract class ShaderProgram(val id: Int) {
    abstract val posAttr: Int
    /**
     * Defaults to -1, so subclasses without texture coordinates skip UV binding.
     */
    protected open val uvAttr: Int = -1

    protected fun attrib(name: String): Int = GLES20.glGetAttribLocation(id, name)
    protected fun uniform(name: String): Int = GLES20.glGetUniformLocation(id, name)

    protected fun requireAll(vararg locs: Int) {
        val bad = locs.filter { it < 0 }
        // The message reports only how many locations failed, not which ones.
        check(bad.isEmpty()) { "program $id: ${bad.size} active location(s) unresolved; shader variable renamed or removed" }
    }

    // 绑几何：posAttr 恒绑；uvAttr>=0 才绑。只启用 attribute，不负责禁用。
    fun bindGeometry(quadPos: FloatBuffer, quadUv: FloatBuffer) {
        // The position is reset because glVertexAttribPointer reads from the buffer's current
        // position. Each vertex is two tightly packed floats, with stride 0.
        quadPos.position(0)
        GLES20.glVertexAttribPointer(posAttr, 2, GLES20.GL_FLOAT, false, 0, quadPos)
        GLES20.glEnableVertexAttribArray(posAttr)
        if (uvAttr < 0) return
        quadUv.position(0)
        GLES20.glVertexAttribPointer(uvAttr, 2, GLES20.GL_FLOAT, false, 0, quadUv)
        GLES20.glEnableVertexAttribArray(uvAttr)
    }
}
