package com.norvino.app

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

/**
 * Activité principale de l'app NORVINO.
 *
 * Étend ReactActivity et déclare explicitement le nom du composant JS
 * enregistré via `AppRegistry`.
 */
class MainActivity : ReactActivity() {

  /**
   * Applique le thème puis démarre l'activité sans restaurer l'état sauvegardé.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme)
    // Passing null rather than savedInstanceState means any state saved before the activity was
    // recreated is never restored.
    super.onCreate(null)
  }

  /**
   * Retourne le nom du composant React enregistré via `AppRegistry`.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Crée le ReactActivityDelegate.
   *
   * Enveloppé par ReactActivityDelegateWrapper (Expo), avec fabricEnabled
   * repris de DefaultNewArchitectureEntryPoint.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled,
      ) {}
    )
  }

  /**
   * Sur Android ≤ 11, met la tâche en arrière-plan via moveTaskToBack(false)
   * au lieu de terminer l'activité ; sinon comportement par défaut.
   */
  override fun invokeDefaultOnBackPressed() {
    // This applies only to API 30 (R) and below. Newer versions take the default path.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when the task could not be moved. Falling back to the default
      // keeps back from doing nothing.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
