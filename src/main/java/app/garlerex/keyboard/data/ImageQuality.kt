package app.garlerex.keyboard.data

import android.graphics.Bitmap

/**
 * "Good enough" heuristic for a stored image: flags it when it is too blurry or too small.
 *
 * Two checks on the source bitmap:
 *  - **Too small** — the longest edge is below [MIN_LONG_SIDE_PX], computed from the bitmap's
 *    own dimensions.
 *  - **Too blurry** — a cheap sharpness score (mean absolute gradient over a downscaled copy)
 *    drops below [SHARPNESS_FLOOR] — i.e. low local contrast → soft / out of focus.
 *
 * Not a hard ML check.
 */
object ImageQuality {

    /** Longest-edge floor for "good enough". */
    const val MIN_LONG_SIDE_PX = 800

    /**
     * Sharpness floor for the mean-absolute-gradient score on a 0..255 grayscale downscaled to
     * [SAMPLE_SIDE]×[SAMPLE_SIDE].
     */
    const val SHARPNESS_FLOOR = 6.0

    private const val SAMPLE_SIDE = 96

    /**
     * True when [bitmap] looks too small or too blurry. Synchronous — call off the main thread on
     * large images. The caller decides what to do (we just answer true/false).
     */
    fun isTooBlurryOrSmall(bitmap: Bitmap): Boolean {
        // The size check runs first and skips the sampling cost. For example, 1200×600 passes
        // (long side 1200), while 700×900 is flagged.
        if (maxOf(bitmap.width, bitmap.height) < MIN_LONG_SIDE_PX) return true
        return sharpnessScore(bitmap) < SHARPNESS_FLOOR
    }

    /**
     * Mean absolute gradient (a sharpness proxy) on a [SAMPLE_SIDE]-square downscaled grayscale of
     * [bitmap]. Higher = sharper. Returns 0 if the bitmap can't be sampled.
     */
    fun sharpnessScore(bitmap: Bitmap): Double {
        val sample = runCatching {
            // Scaling to a fixed square ignores aspect ratio so scores compare across sizes. A
            // failed scale scores 0.0, which is below the floor and counts as blurry.
            Bitmap.createScaledBitmap(bitmap, SAMPLE_SIDE, SAMPLE_SIDE, true)
        }.getOrNull() ?: return 0.0
        return try {
            val pixels = IntArray(SAMPLE_SIDE * SAMPLE_SIDE)
            sample.getPixels(pixels, 0, SAMPLE_SIDE, 0, 0, SAMPLE_SIDE, SAMPLE_SIDE)
            val gray = IntArray(pixels.size) { i ->
                val p = pixels[i]
                // Alpha is ignored; gray is the plain RGB average, 0..255.
                val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                (r + g + b) / 3
            }
            sharpnessScoreOfGray(gray, SAMPLE_SIDE, SAMPLE_SIDE)
        } finally {
            // createScaledBitmap can return the source itself when sizes already match, and the
            // caller's bitmap must not be recycled.
            if (sample !== bitmap) sample.recycle()
        }
    }

    /**
     * Pure-JVM core of the sharpness score: mean absolute horizontal+vertical first-difference over a
     * [width]×[height] row-major grayscale [gray].
     */
    fun sharpnessScoreOfGray(gray: IntArray, width: Int, height: Int): Double {
        var sum = 0.0
        var n = 0
        for (y in 0 until height) {
            for (x in 0 until width - 1) {
                // Each row adds width-1 pairs; a 96×96 sample gives 2×96×95 = 18240 pairs in
                // total.
                sum += Math.abs(gray[y * width + x] - gray[y * width + x + 1]); n++
            }
        }
        for (x in 0 until width) {
            for (y in 0 until height - 1) {
                sum += Math.abs(gray[y * width + x] - gray[(y + 1) * width + x]); n++
            }
        }
        // A 1×1 input has no pairs and scores 0.0.
        return if (n > 0) sum / n else 0.0
    }
}
