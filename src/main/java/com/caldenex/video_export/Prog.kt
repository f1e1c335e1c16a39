package com.caldenex.video_export

import android.opengl.GLES20

/** Program 缓存：同一个 Program 上重复 getUniformLocation / getAttribLocation 省掉几个 GPU 往返。 */
internal class Prog(val id: Int) {
    private val cache = HashMap<String, Int>()
    fun u(name: String): Int = cache.getOrPut(name) { GLES20.glGetUniformLocation(id, name) }
    /**
     * The "a:" prefix keeps attributes apart from same-named uniforms in one cache.
     */
    fun a(name: String): Int = cache.getOrPut("a:$name") { GLES20.glGetAttribLocation(id, name) }
}
