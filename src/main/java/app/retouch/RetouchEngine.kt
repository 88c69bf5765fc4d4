/*
 * Runs a native retouch object through one fixed sequence per call: register the input as a
 * source, add a layer, get a result, then remove the layer, clear the source and reset. autoTone
 * reads back a tone recipe, while applyRetouch pushes parameter objects and renders into a second
 * buffer. After release the handle is null and both methods return early. ValueMapper places a
 * slider value on a step table by linear interpolation.
 */
package app.retouch

import com.torletro.youcammakeup.jniproxy.BufferDataParam
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.torletro.youcammakeup.jniproxy.CUIImageRetouch
import com.torletro.youcammakeup.jniproxy.IParamBase
import com.torletro.youcammakeup.jniproxy.ROIParam
import com.torletro.youcammakeup.jniproxy.ToneSettingParam
import java.util.HashMap
import kotlin.math.floor
import base.AppContextHolder

class RetouchEngine {
  private var retouch: CUIImageRetouch? = CUIImageRetouch(AppContextHolder.getContext().applicationInfo.nativeLibraryDir)

  fun autoTone(inputBuffer: CImageBuffer): ToneSettingParam {
    val retouch = retouch ?: return ToneSettingParam()

    val index = -77
    val param = BufferDataParam(inputBuffer)
    retouch.setSource(index, param)
    retouch.addLayer(index, 1, 1.0f, param)
    val recipe = retouch.getResult(index, 1)
    val tone = ToneSettingParam()
    // A null recipe leaves the tone at its defaults.
    if (recipe != null) tone.parse(recipe)
    retouch.removeLayer(index, 1)
    retouch.clearSource(index)
    retouch.reset()
    return tone
  }

  fun applyRetouch(
      inputBuffer: CImageBuffer,
      outputBuffer: CImageBuffer,
      paramMap: HashMap<Int, IParamBase>
  ) {
    val retouch = retouch ?: return

    val index = -77
    val param = BufferDataParam(inputBuffer)
    val outputParam = BufferDataParam(outputBuffer)
    retouch.setSource(index, param)
    retouch.addLayer(index, 1, 1.0f, param)
    retouch.beginUpdate(index, 1)
    // Every parameter object is applied between beginUpdate and endUpdate on the same index and
    // layer.
    paramMap.forEach { (key, value) -> retouch.setParam(key, value, null) }
    retouch.endUpdate(index, 1)
    retouch.render(index, 1, 1, ROIParam(), outputParam)
    retouch.removeLayer(index, 1)
    retouch.clearSource(index)
    retouch.reset()
  }

  fun release() {
    retouch?.destroy()
    retouch = null
  }

  companion object ValueMapper {
    private val STEPS =
        intArrayOf(
            2000, 2105, 2222, 2353, 2500, 2667, 2857, 3078, 3333, 3636, 4000, 4444, 5000, 5714,
            6667, 8000, 10000, 11111, 12500, 14286, 16667, 20000, 25000, 33333, 50000)

    private val RANGE = intArrayOf(-100, 100)

    /**
     * Returns the shared array itself, so a caller that changes it affects every later mapping.
     */
    fun getRange(): IntArray = RANGE

    // Maps a value within [range] onto the step table, interpolating linearly between entries.
    fun mapToStep(value: Float, isLinear: Boolean, range: IntArray): Float {
      // When isLinear is true, the table is skipped and the value comes back unchanged.
      if (isLinear) return value
      val steps = STEPS
      val count = steps.size - 1
      val rangeSize = range[1] - range[0]
      // The range is split into 24 equal spans, one per gap in the table. For example, with the
      // default range and value 5: value2 is 105 and step is about 8.33, so index is 12, x0 is
      // about 100 and x1 is about 108.3. The result lies 60% of the way from 5000 to 5714, about
      // 5428.
      val step = rangeSize.toFloat() / count.toFloat()
      val value2 = value - range[0]
      val index = floor(value2.toDouble() / step).toInt()
      val x0 = step * index
      // An exact hit on a table point returns that entry without reading index + 1.
      if ((value2 - x0) == 0.0f) return steps[index].toFloat()
      val x1 = step * (index + 1)
      val y0 = steps[index].toFloat()
      val y1 = steps[index + 1].toFloat()
      return interpolate(x0, x1, y0, y1, value2)
    }

    fun interpolate(
        start: Float,
        end: Float,
        valueStart: Float,
        valueEnd: Float,
        now: Float
    ): Float = lerpSafe(now - start, end - now, valueStart, valueEnd)

    fun lerpSafe(
        factor: Float,
        invFactor: Float,
        valueStart: Float,
        valueEnd: Float
    ): Float {
      // The zero checks return an endpoint directly and avoid 0/0 when start and end coincide.
      // Otherwise the weight is (now - start) / (end - start).
      if (factor == 0.0f) return valueStart
      if (invFactor == 0.0f) return valueEnd
      return valueStart + (factor / (factor + invFactor)) * (valueEnd - valueStart)
    }
  }
}
