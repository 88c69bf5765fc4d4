/*
 * How a plugin's dispatch ended: a value to reply with, a method it does not know, or an error.
 */
package aicolor.plugin

enum class ResultStatus {
    Success,
    NonImplement,
    Error,
}
