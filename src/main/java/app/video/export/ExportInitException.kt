/*
 * Export could not start: the source, the codecs or the output file could not be set up.
 */
package app.video.export

class ExportInitException(message: String, cause: Throwable?) : Exception(message, cause)
