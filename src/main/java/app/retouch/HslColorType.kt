/*
 * The colour whose hue, saturation or lightness an HSL setting changes; HSL_NONE for settings that
 * are not per colour.
 */
package app.retouch

enum class HslColorType {
  HSL_NONE,
  HSL_RED,
  HSL_ORANGE,
  HSL_YELLOW,
  HSL_GREEN,
  HSL_AQUA,
  HSL_BLUE,
  HSL_PURPLE,
  HSL_MAGENTA,
}
