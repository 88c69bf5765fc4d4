/*
 * Decoder failure that also carries an integer code, read back through getCode.
 */
package app.video

class ErrorCodeException(private val ec: Int, message: String, error: Throwable?) : DecoderException(message, error) {
    val code: Int get() {
        return ec
    }
}
