/*
 * Holds six fixed color presets and returns one by index. Each preset is a 4x4 matrix built from
 * three color rows, plus a three-element offset. rows places the rows at offsets 0, 4 and 8 of a
 * 16-float array, so the fourth row stays zero apart from its last element.
 */
package com.caldenex.camera_kit

object Filters {
    // Packs three rows into a 4x4 matrix; the last element is set to 1.
    private fun rows(r0: FloatArray, r1: FloatArray, r2: FloatArray, off: FloatArray): FilterPreset {
        val m = FloatArray(16)
        r0.copyInto(m, 0)
        r1.copyInto(m, 4)
        r2.copyInto(m, 8)
        m[15] = 1f
        return FilterPreset(m, off)
    }

    private val IDENTITY = rows(
        floatArrayOf(1f, 0f, 0f, 0f),
        floatArrayOf(0f, 1f, 0f, 0f),
        floatArrayOf(0f, 0f, 1f, 0f),
        floatArrayOf(0f, 0f, 0f),
    )
    private val FRESH = rows(
        floatArrayOf(1.08f, -0.04f, -0.04f, 0f),
        floatArrayOf(-0.04f, 1.12f, -0.08f, 0f),
        floatArrayOf(-0.04f, -0.04f, 1.08f, 0f),
        floatArrayOf(0.01f, 0.02f, 0.01f),
    )
    private val WARM = rows(
        floatArrayOf(1.12f, 0.02f, -0.03f, 0f),
        floatArrayOf(0.02f, 1.05f, -0.02f, 0f),
        floatArrayOf(0f, 0f, 0.85f, 0f),
        floatArrayOf(0.02f, 0f, -0.02f),
    )
    private val FILM = rows(
        floatArrayOf(0.37f, 0.43f, 0.20f, 0f),
        floatArrayOf(0.30f, 0.47f, 0.23f, 0f),
        floatArrayOf(0.24f, 0.38f, 0.38f, 0f),
        floatArrayOf(0.05f, 0.02f, 0.04f),
    )
    /**
     * Every output channel gets the same weighted sum of red, green and blue, so the result is
     * gray.
     */
    private val MONO = rows(
        floatArrayOf(0.30f, 0.59f, 0.11f, 0f),
        floatArrayOf(0.30f, 0.59f, 0.11f, 0f),
        floatArrayOf(0.30f, 0.59f, 0.11f, 0f),
        floatArrayOf(0f, 0f, 0f),
    )
    private val COOL = rows(
        floatArrayOf(0.88f, 0.02f, 0.05f, 0f),
        floatArrayOf(0.02f, 0.98f, 0.02f, 0f),
        floatArrayOf(0f, 0.02f, 1.12f, 0f),
        floatArrayOf(-0.01f, 0f, 0.03f),
    )

    /**
     * List order fixes the index: 0 is identity, 1 fresh, 2 warm, 3 film, 4 mono and 5 cool.
     */
    val presets = listOf(IDENTITY, FRESH, WARM, FILM, MONO, COOL)

    /**
     * getOrElse returns identity for any index outside 0 to 5, for example -1 or 6.
     */
    fun preset(index: Int) = presets.getOrElse(index) { IDENTITY }
}
