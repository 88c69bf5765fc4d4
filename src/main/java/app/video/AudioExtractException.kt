package app.video

/**
 * オーディオの抽出処理にて例外が発生した場合にスローされる例外。
 */
class AudioExtractException(message: String) : Exception(message)
