// Stand-in for React Native's ReactHost. The real host runs the JS bundle on the native bridge,
// which a JVM can't load; this one creates the context and the packages' native modules when it
// starts, tracks the resumed activity, hands on activity results and tears the modules down.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private val modules = LinkedHashMap<String, NativeModule>()

  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.getName()] = it }
    currentReactContext = reactContext
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]

  fun onHostResume(activity: Activity?) {
    currentReactContext?.currentActivity = activity
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  fun destroy() {
    modules.values.forEach { it.onCatalystInstanceDestroy() }
    modules.clear()
    currentReactContext = null
  }
}
