/*
 * Enum singleton holding one shared CLIOFX instance, exposed read-only through engine.
 */
package app.makeup.view

import com.renvivel.cliofxsdk.CLIOFX

enum class EffectEngine {
    INSTANCE;

    private val clioFx = CLIOFX()

    val engine: CLIOFX
        get() = clioFx
}
