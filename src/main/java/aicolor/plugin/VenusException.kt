/*
 * Carries an error code plus free-form details and exposes the code's number and message. Two
 * instances are equal when they hold the same code object and equal details, and the hash is built
 * from both.
 */
package aicolor.plugin

typealias EffectException = VenusException
typealias VenusError = VenusException

class VenusException(private val errorCode: ErrorCode, val details: String) :
    Exception(errorCode.message + ": $details") {
    val code get() = errorCode.code
    val errorMessage get() = errorCode.message
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VenusException) return false

        if (errorCode !== other.errorCode) return false
        if (details != other.details) return false

        return true
    }

    override fun hashCode(): Int {
        var result = errorCode.hashCode()
        result = 31 * result + details.hashCode()
        return result
    }

    override fun toString(): String {
        return "VenusError(error=$errorCode, details=$details)"
    }
}
