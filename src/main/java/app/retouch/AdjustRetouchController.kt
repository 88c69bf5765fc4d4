/*
 * Keeps one live set of retouch parameter objects, updates them from UI setting ids, and renders
 * bitmaps through a RetouchEngine. The parameter objects are created once and shared with
 * paramMap, so every setter changes what the next updateRetouch renders. Both bitmap paths attach
 * the bitmap to a native buffer, swap channels and convert the format, run the engine, then
 * reverse the conversion and always free the buffers. After release, setters do nothing and the
 * bitmap methods return fallback values.
 */
package app.retouch

import android.graphics.Bitmap
import com.torletro.youcammakeup.jniproxy.CImageBuffer
import com.torletro.youcammakeup.jniproxy.HslVibSettingParam
import com.torletro.youcammakeup.jniproxy.IParamBase
import com.torletro.youcammakeup.jniproxy.SaturationSettingParam
import com.torletro.youcammakeup.jniproxy.SharpenSettingParam
import com.torletro.youcammakeup.jniproxy.ToneSettingParam
import com.torletro.youcammakeup.jniproxy.UIIntVector
import com.torletro.youcammakeup.jniproxy.WBSettingParam
import com.pf.common.utility.Logger
import imaging.AccessMode
import imaging.PixelFormat
import java.util.HashMap

class AdjustRetouchController {
  companion object

  private var engine: RetouchEngine? = RetouchEngine()
  private val toneParam = ToneSettingParam()
  private val whiteBalanceParam = WBSettingParam()
  private val saturationParam = SaturationSettingParam()
  private val sharpenParam = SharpenSettingParam()
  private val hslVibParam = HslVibSettingParam()

  /**
   * The keys are passed to the engine with each parameter and follow a separate numbering from the
   * setting ids in applySetting.
   */
  private var paramMap: HashMap<Int, IParamBase> =
      hashMapOf(
          4 to toneParam,
          2 to whiteBalanceParam,
          19 to saturationParam,
          9 to sharpenParam,
          20 to hslVibParam,
      )

  /**
   * Returns the live object, so a caller's changes reach the next render.
   */
  fun getToneParam(): ToneSettingParam = toneParam

  fun release() {
    engine?.release()
    engine = null
  }

  fun detectAutoTone(bitmap: Bitmap): ToneSettingParam {
    // After release this returns default tone values without touching the bitmap.
    val engine = engine ?: return ToneSettingParam()
    Logger.debug("AdjustRetouchCtrl", "detectAutoTone start")
    val buffer = CImageBuffer(PixelFormat.Format32bppRGBA)
    // The bitmap is only detached if it was attached successfully.
    var attached = false
    try {
      buffer.attachAndroidBitmap(bitmap)
      attached = true
      // The channel swap and format conversion are undone in reverse order after the engine call,
      // so the attached bitmap's pixels are restored.
      CImageBuffer.swapColorChannels(buffer)
      buffer.setAccessMode(AccessMode.ReadWrite)
      val tone = engine.autoTone(buffer)
      buffer.setAccessMode(AccessMode.Read)
      CImageBuffer.swapColorChannels(buffer)
      Logger.debug("AdjustRetouchCtrl", "detectAutoTone done")
      return tone
    } catch (e: Throwable) {
      Logger.error("AdjustRetouchCtrl", "detectAutoTone failed", e)
      // The error is logged and rethrown, and the finally block still detaches and destroys the
      // buffer.
      throw e
    } finally {
      if (attached) buffer.detachAndroidBitmap()
      buffer.destroy()
    }
  }

  fun resetHslVectors() {
    // Each channel gets its own new 8-entry vector, one slot per color index from hslIndex.
    val emptyHue = UIIntVector(8L)
    val emptySaturation = UIIntVector(8L)
    val emptyLuminance = UIIntVector(8L)
    hslVibParam.setHue(emptyHue)
    hslVibParam.setSaturation(emptySaturation)
    hslVibParam.setLuminance(emptyLuminance)
  }

  fun applyToneParam(toneParam: ToneSettingParam) {
    // Copies into the existing object rather than replacing it, so the paramMap entry stays the
    // same instance.
    this.toneParam.copyFrom(toneParam)
  }

  fun applySetting(settingId: Int, value: Number, colorType: HslColorType) {
    // Does nothing after release, and ids with no branch are ignored.
    engine ?: return
    when (settingId) {
      2 -> toneParam.setExposure(value.toFloat())
      3 -> toneParam.setContrast(value.toInt())
      4 -> toneParam.setBrightness(value.toInt())
      5 -> toneParam.setHighlight(value.toInt())
      6 -> toneParam.setShadow(value.toInt())
      7 -> toneParam.setLight(value.toInt())
      8 -> toneParam.setDark(value.toInt())

      9 -> saturationParam.setSaturation(value.toInt())
      10 -> {
        val mapper = RetouchEngine.ValueMapper
        // Only this setting goes through the step table, so 5 becomes about 5428 with the default
        // range.
        whiteBalanceParam.setTemperature(mapper.mapToStep(value.toFloat(), false, mapper.getRange()))
      }
      11 -> whiteBalanceParam.setTint(value.toInt() * 3)

      12 -> {
        sharpenParam.setAmount(value.toInt())
        // Radius, threshold and mode are set to fixed values every time the amount changes.
        sharpenParam.setRadius(3.4f)
        sharpenParam.setThreshold(0)
        sharpenParam.setMode(0)
      }

      14,
      15,
      16 -> applyHslValue(settingId, value.toInt(), colorType)
    }
  }

  fun applyHslValue(settingId: Int, value: Int, colorType: HslColorType) {
    engine ?: return
    val index = hslIndex(colorType)
    // HSL_NONE maps to -1, so the call has no effect.
    if (index == -1) return
    when (settingId) {
      14 -> {
        val vector = hslVibParam.getHue()
        // The changed vector is written back through the setter for the same channel.
        vector.set(index, value)
        hslVibParam.setHue(vector)
      }
      15 -> {
        val vector = hslVibParam.getSaturation()
        vector.set(index, value)
        hslVibParam.setSaturation(vector)
      }
      16 -> {
        val vector = hslVibParam.getLuminance()
        vector.set(index, value)
        hslVibParam.setLuminance(vector)
      }
    }
  }

  fun updateRetouch(bitmap: Bitmap): Bitmap {
    // After release the result is a new blank bitmap of the same size, not a processed copy.
    val engine = engine ?: return Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    Logger.debug("AdjustRetouchCtrl", "updateRetouch start")
    val format = PixelFormat.Format32bppRGBA
    val inputBuffer = CImageBuffer(format)
    val outputBuffer = CImageBuffer(format)
    // Each buffer is only detached if its bitmap was attached successfully.
    var inputAttached = false
    var outputAttached = false
    try {
      val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
      inputBuffer.attachAndroidBitmap(bitmap)
      inputAttached = true
      CImageBuffer.swapColorChannels(inputBuffer)
      inputBuffer.setAccessMode(AccessMode.ReadWrite)
      // Only the input goes through format conversion, while the output is just attached and later
      // channel-swapped.
      outputBuffer.attachAndroidBitmap(output)
      outputAttached = true
      engine.applyRetouch(inputBuffer, outputBuffer, paramMap)
      inputBuffer.setAccessMode(AccessMode.Read)
      CImageBuffer.swapColorChannels(inputBuffer)
      // The input is restored first, and then the output gets the same channel swap the input
      // received before rendering.
      CImageBuffer.swapColorChannels(outputBuffer)
      Logger.debug("AdjustRetouchCtrl", "updateRetouch done")
      return output
    } catch (e: Throwable) {
      Logger.error("AdjustRetouchCtrl", "updateRetouch failed", e)
      throw e
    } finally {
      // Buffers are detached and destroyed in reverse order of attachment, even when rendering
      // failed.
      if (outputAttached) outputBuffer.detachAndroidBitmap()
      outputBuffer.destroy()
      if (inputAttached) inputBuffer.detachAndroidBitmap()
      inputBuffer.destroy()
    }
  }

  private fun hslIndex(colorType: HslColorType): Int =
      when (colorType) {
        HslColorType.HSL_RED -> 0
        HslColorType.HSL_ORANGE -> 1
        HslColorType.HSL_YELLOW -> 2
        HslColorType.HSL_GREEN -> 3
        HslColorType.HSL_AQUA -> 4
        HslColorType.HSL_BLUE -> 5
        HslColorType.HSL_PURPLE -> 6
        HslColorType.HSL_MAGENTA -> 7
        HslColorType.HSL_NONE -> -1
      }
}
