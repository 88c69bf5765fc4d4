/*
 * Reads a named Flutter method-call argument, as the type the caller asks for.
 */
package app.flutter

import io.flutter.plugin.common.MethodCall

fun <T> MethodCall.getArgument(key: String): T = argument<T>(key)
