/*
 * Turns a photo into a set of repair flags by running native detector models on it. analyze cuts
 * the photo into 1024-pixel square tiles through splitIntoTiles, which pads small images through
 * tileToSize. It runs the blur model and the noise-and-lighting model on every tile and averages
 * their outputs. It then runs the scratch model once on a letterboxed square from scaleToSquare.
 * runDetector is the only path into native code, and the companion object loads the native
 * libraries first.
 */
package app.repair

import nativelib.NativeLibraryLoader
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.venus.ImageBuffers
import com.torletro.youcammakeup.jniproxy.CUIRepairDetector
import com.pf.common.utility.Logger
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * soPath and threadCount go to every detector that is built, and each model path is used by its
 * own pass in analyze.
 */
class RepairPredictor(soFile: String, blurModelFile: String, noiseLightingModelFile: String, scratchModelFile: String, val threadCount: Int) {
    val soPath = soFile
    val blurModelPath = blurModelFile
    val noiseLightingModelPath = noiseLightingModelFile
    val scratchModelPath = scratchModelFile

    /**
     * Returns only tiles that are exactly tileSize square. For example, 3000x2000 with
     * scaleDownIfLarger scales to 1536x1024, so xTiles is 2 and yTiles is 1; the second tile would
     * start at 1024 and overflow, so it moves back to 512 and the two tiles overlap.
     */
    fun splitIntoTiles(bitmap: Bitmap, tileSize: Int = 1024, scaleDownIfLarger: Boolean = false): List<Bitmap>? {
        var scaledBitmap = bitmap
        var width = bitmap.width
        var height = bitmap.height
        // Scaling makes the short side equal tileSize, so that axis needs a single tile; without
        // the flag, large images are tiled at full resolution.
        if (min(width, height) > tileSize && scaleDownIfLarger) {
            val scaleFactor = tileSize / min(width, height).toFloat()
            width = (width * scaleFactor).roundToInt()
            height = (height * scaleFactor).roundToInt()
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        } else if (min(width, height) < tileSize) {
            // Too small for one tile: fill the tile size with mirrored copies first
            scaledBitmap = tileToSize(bitmap, tileSize) ?: return null
            // The padded bitmap is at least tileSize on both sides; when the short side equals
            // tileSize exactly, neither branch runs.
            width = scaledBitmap.width
            height = scaledBitmap.height
        }
        val xTiles = ceil(width / tileSize.toDouble()).toInt()
        val yTiles = ceil(height / tileSize.toDouble()).toInt()
        val tiles = ArrayList<Bitmap>()
        
        for (y in 0..<yTiles) {
            for (x in 0..<xTiles) {
                var startX = x * tileSize
                var startY = y * tileSize
                // Edge tiles are shifted back so that they stay fully inside the image
                if (startX + tileSize > width) {
                    startX = width - tileSize
                }
                if (startY + tileSize > height) {
                    startY = height - tileSize
                }
                startX = maxOf(0, startX)
                startY = maxOf(0, startY)
                // A position where a full tile would still not fit is skipped rather than cut
                // short, so the list can hold fewer than xTiles times yTiles tiles.
                if (startX + tileSize <= scaledBitmap.width && startY + tileSize <= scaledBitmap.height) {
                    tiles.add(Bitmap.createBitmap(scaledBitmap, startX, startY, tileSize, tileSize))
                }
            }
        }
        return tiles
    }

    /** Repeats the bitmap, mirrored on every other column and row, until it covers [targetSize] in both directions. */
    fun tileToSize(bitmap: Bitmap, targetSize: Int): Bitmap? {
        val width = bitmap.width
        val height = bitmap.height
        // The counts round up so the grid covers targetSize; for example, 600x800 with a target of
        // 1024 gives 2x2 copies on a 1200x1600 canvas.
        val xTiles = ceil(targetSize / width.toDouble()).toInt()
        val yTiles = ceil(targetSize / height.toDouble()).toInt()
        val tiledBitmap = Bitmap.createBitmap(width * xTiles, height * yTiles, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(tiledBitmap)
        val paint = Paint()
        
        for (y in 0..<yTiles) {
            for (x in 0..<xTiles) {
                val matrix = Matrix()
                val mirrorX = x % 2 == 1
                val mirrorY = y % 2 == 1
                val translateX = (x * width).toFloat()
                val translateY = (y * height).toFloat()
                matrix.postTranslate(translateX, translateY)
                if (mirrorX) {
                    matrix.postScale(-1.0f, 1.0f, translateX + width / 2.0f, translateY + height / 2.0f)
                }
                if (mirrorY) {
                    matrix.postScale(1.0f, -1.0f, translateX + width / 2.0f, translateY + height / 2.0f)
                }
                canvas.drawBitmap(bitmap, matrix, paint)
            }
        }
        // Crops from the top-left corner; the grid is never smaller than targetSize, so this
        // yields a 1024x1024 square from the 1200x1600 example.
        return Bitmap.createBitmap(tiledBitmap, 0, 0, min(targetSize, tiledBitmap.width), min(targetSize, tiledBitmap.height))
    }

    /**
     * Returns the same result as analyze and also logs it under the RepairDetector tag.
     */
    fun predict(photo: Bitmap) = analyze(photo).also { Logger.log("RepairDetector", "predict: $it") }

    /**
     * messages, and alphas when given, are output arrays that the detector writes into and the
     * caller reads afterwards. A new detector is built on every call, which means once per tile in
     * analyze.
     */
    fun runDetector(bitmap: Bitmap, modelPath: String, messages: FloatArray, alphas: FloatArray? = null) {
        val detector = CUIRepairDetector(soPath, modelPath, threadCount)
        val nativeImage = ImageBuffers.createBuffer(bitmap)
        try {
            detector.predict(nativeImage, messages, alphas)
        } finally {
            ImageBuffers.releaseBuffer(nativeImage)
        }
    }

    /**
     * Each tile's scores are divided by the tile count before they are summed, which gives the
     * mean; for example, 0.8 and 0.4 average to 0.6. With no tiles, every score stays 0 and those
     * flags come out false.
     */
    fun analyze(bitmap: Bitmap): DetectedProblems {
        val isLowResolution = maxOf(bitmap.width, bitmap.height) < 1024
        val blurResults = FloatArray(2)
        val noiseLightingResults = FloatArray(2)
        val tilesBlur = splitIntoTiles(bitmap, 1024, true) ?: emptyList()
        val tilesNoise = splitIntoTiles(bitmap, 1024, true) ?: emptyList()
        
        for (tile in tilesBlur) {
            val tileResults = FloatArray(2)
            runDetector(tile, blurModelPath, tileResults)
            for (i in blurResults.indices) {
                blurResults[i] = blurResults[i] + tileResults[i] / tilesBlur.size
            }
        }
        
        var lightingSum = 0.0f
        for (tile in tilesNoise) {
            val tileResults = FloatArray(2)
            val lightingResult = FloatArray(1)
            runDetector(tile, noiseLightingModelPath, tileResults, lightingResult)
            lightingSum += lightingResult[0]
            for (i in noiseLightingResults.indices) {
                noiseLightingResults[i] = noiseLightingResults[i] + tileResults[i] / tilesNoise.size
            }
        }
        
        val lightingLevel = if (tilesNoise.isNotEmpty()) lightingSum / tilesNoise.size else lightingSum
        val squareBitmap = scaleToSquare(bitmap, 1024)
        val scratchResults = FloatArray(1)
        runDetector(squareBitmap, scratchModelPath, scratchResults)
        
        val isBlurry = blurResults[0] > 0.5f
        val hasMotionBlur = blurResults[1] > 0.5f
        val hasNoise = noiseLightingResults[0] > 0.5f
        // Severity is 0 unless the second noise-lighting score passes 0.5; after that, a lower
        // lighting level means a higher severity, so 0.3 gives 1, 0.2 gives 2 and 0.05 gives 3.
        val lightingSeverity = when {
            noiseLightingResults[1] <= 0.5f -> 0
            lightingLevel > 0.5 -> 0
            lightingLevel > 0.25 -> 1
            lightingLevel > 0.1 -> 2
            else -> 3
        }
        val hasScratch = scratchResults[0] > 0.5f
        
        return DetectedProblems(
            isLowResolution,
            isBlurry, hasMotionBlur, hasNoise, lightingSeverity,
            hasScratch
        )
    }

    /** Scales the bitmap to fit [targetSize] and centers it on a black square canvas. */
    fun scaleToSquare(originalBitmap: Bitmap, targetSize: Int): Bitmap {
        // The longer side becomes targetSize and the aspect ratio is kept; for example, 2048x1536
        // with a target of 1024 becomes 1024x768.
        val originalWidth = originalBitmap.width
        val originalHeight = originalBitmap.height
        val scaleFactor = targetSize / maxOf(originalWidth, originalHeight).toFloat()
        val newWidth = (originalWidth * scaleFactor).toInt()
        val newHeight = (originalHeight * scaleFactor).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
        val squareBitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(squareBitmap)
        canvas.drawColor(Color.BLACK)
        // Integer halving centers the image, which leaves 128-pixel black bands above and below it
        // in that example.
        canvas.drawBitmap(scaledBitmap, ((targetSize - newWidth) / 2).toFloat(), ((targetSize - newHeight) / 2).toFloat(), null)
        return squareBitmap
    }

    companion object {
        /**
         * Runs once when the class is initialized, so the libraries are loaded before any detector
         * is built.
         */
        init {
            NativeLibraryLoader.load()
        }
    }
}
