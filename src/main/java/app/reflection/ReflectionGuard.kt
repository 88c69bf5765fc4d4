/*
 * Wraps reflection probes so that a missing class or method gives a logged false result instead of
 * an exception, and adds Method helpers that check visibility and exact return type.
 */
package app.reflection

import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.reflect.KClass

object ReflectionGuard {
  @JvmStatic
  fun runGuarded(tag: String?, block: () -> Boolean): Boolean {
    return try {
      val result = block()
      if (!result && tag != null) {
        Log.e("ReflectionGuard", tag)
      }
      result
    } catch (e: ClassNotFoundException) {
      Log.e("ReflectionGuard", "ClassNotFound: ${tag ?: ""}")
      false
    } catch (e: NoSuchMethodException) {
      Log.e("ReflectionGuard", "NoSuchMethod: ${tag ?: ""}")
      false
    }
  }

  fun isClassAvailable(classLoader: () -> Unit): Boolean {
    return try {
      classLoader()
      true
    } catch (e: ClassNotFoundException) {
      false
    } catch (e: NoClassDefFoundError) {
      false
    }
  }

  fun Method.isPublic(): Boolean = Modifier.isPublic(modifiers)

  /**
   * Uses exact class equality, so a subclass or boxed counterpart does not match.
   */
  fun Method.hasReturnClass(clazz: Class<*>): Boolean = returnType == clazz

  fun Method.returnsType(clazz: KClass<*>): Boolean = hasReturnClass(clazz.java)
}
