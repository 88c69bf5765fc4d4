package app.video

/**
 * オーディオのデコード処理にて例外が発生した場合にスローされる例外。
 */
class AudioDecodeException(message: String) : Exception(message)
