/*
 * Reads a named Flutter method-call argument, untyped.
 */
package app.flutter

import io.flutter.plugin.common.MethodCall

fun MethodCall.getArgument(key: String): Any? = argument(key)
