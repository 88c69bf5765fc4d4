/*
 * Base decoder failure type carrying a message and an optional cause.
 */
package app.video

open class DecoderException(message: String, error: Throwable?) : Exception(message, error)
