/*
 * Boots MainActivity and prints all logs so far, then streams later ones. It registers the
 * NorvinoAdmin and NorvinoBlock modules under their definition names and runs each requested call
 * in order. For every call it prints the result and each activity that the call started.
 */
package com.norvino.app

import android.app.Application
import app.NorvinoAdmin
import app.NorvinoBlock
import app.call
import expo.modules.kotlin.modules.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, then plays the JS side: each of -Dcalls="Module.function arg;…" is
 * called by name and its result printed. Not a test; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // Logs from the application's creation were recorded before this point, so they are printed
    // first; from here on, logs go straight to stdout.
    ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
    ShadowLog.stream = System.out
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app: Application = activity.application
    println("Started ${app.javaClass.simpleName} with ${activity.javaClass.simpleName}")

    val modules = listOf(NorvinoAdmin(), NorvinoBlock()).onEach { it.appContext = AppContext(app, activity) }
      .associateBy { it.definition().name }
    // An empty property runs nothing; blank pieces, such as after a trailing ';', are skipped.
    for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
      // Only the first space splits the call. "NorvinoBlock.setConfig {\"a\": 1}" gives that
      // target and the whole JSON, spaces included, as one String argument.
      val (target, arg) = call.trim().split(' ', limit = 2).let { it[0] to it.getOrNull(1) }
      // A target without a dot makes this destructuring throw, as an unknown module makes getValue
      // throw.
      val (module, function) = target.split('.', limit = 2)
      val result = modules.getValue(module).call(function, *listOfNotNull(arg).toTypedArray())
      println("$target -> $result")
      // Drains every activity the call started, so the next call's output shows only its own.
      while (true) {
        val started = shadowOf(app).nextStartedActivity ?: break
        println("  started ${started.action} ${started.data ?: ""}")
      }
    }
  }
}
