package com.caldenex.camera_kit

/** Color matrix and offset of a filter preset. */
class FilterPreset(val matrix: FloatArray, val offset: FloatArray) {
}
