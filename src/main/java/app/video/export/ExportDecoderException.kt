/*
 * Export stopped because the device's video decoder failed for want of resources (for example while
 * the preview holds one too); code is the codec's error code.
 */
package app.video.export

class ExportDecoderException(val code: Int, message: String, cause: Throwable?) : Exception(message, cause)
