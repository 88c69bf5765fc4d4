/*
 * Turns a failure met while setting up a video decoder into the decoder failure that the player
 * channel reports: a codec short of resources gives an ErrorCodeException with the codec's code, a
 * DecoderException stays as it is, and anything else becomes a DecoderException around it.
 */
package app.video

import android.media.MediaCodec

fun toDecoderException(e: Exception): DecoderException = when {
    e is DecoderException -> e
    e is MediaCodec.CodecException && e.isResourceError() ->
        ErrorCodeException(e.errorCode, e.message ?: "codec out of resources", e)
    else -> DecoderException(e.message ?: e.toString(), e)
}

/** The codec could not get (or lost) the hardware it needs, often because another codec holds it. */
fun MediaCodec.CodecException.isResourceError(): Boolean =
    errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE ||
        errorCode == MediaCodec.CodecException.ERROR_RECLAIMED || isTransient
