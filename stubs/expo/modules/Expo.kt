// Stand-in for the Expo runtime's app hooks: no JS engine here; each hook logs what it was told.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {
    Log.i("Expo", "onApplicationCreate(${application.javaClass.simpleName})")
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    Log.i("Expo", "onConfigurationChanged($newConfig)")
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    Log.i("Expo", "getDefaultReactHost(${context.packageName}, ${packageList.size} packages)")
    // Returns an empty ReactHost in this stub, unlike Expo, whose factory builds a working host
    // from the package list.
    return object : ReactHost {}
  }
}

class ReactActivityDelegateWrapper(
  activity: Activity,
  private val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) {
    Log.i("Expo", "wrap ${delegate.javaClass.superclass.simpleName}, new architecture $isNewArchitectureEnabled")
    delegate.onCreate(savedInstanceState)
  }
}
