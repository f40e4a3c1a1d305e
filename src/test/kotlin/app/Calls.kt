package app

import expo.modules.kotlin.modules.Module

/** Calls a module's function by name with its arguments, as the JS side does. */
fun Module.call(name: String, vararg args: Any?): Any? = definition().functions.getValue(name)(args.toList())
