/*
 * The error codes that the effect plugins report to Dart: each has the code string sent as the
 * channel error's code and a message.
 */
package aicolor.plugin

enum class ErrorCode(val code: String, val message: String) {
    INVALID_PARAM("1", "Invalid parameter"),
    INVALID_IMAGE_CONTENT("2", "Invalid image content"),
    INVALID_RESOURCE("3", "Invalid resource"),
    INVALID_FACE_INDEX("4", "Invalid face index"),
}
