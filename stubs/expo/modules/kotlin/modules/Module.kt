// Stand-in for Expo's module API: records each function under its name, for a caller to invoke with arguments.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)

abstract class Module {
  /** Handed in by the runtime that creates the module. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>)

class ModuleDefinitionBuilder {
  var name = ""
  val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions) }
