// Stand-in for React Native's ReactApplicationContext (com.facebook.react.bridge): a Context
// wrapper that knows the resumed activity, hands activity results to its listeners and forwards
// calls of JavaScript modules (such as event emits) to the JS side.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  var currentActivity: Activity? = null
    internal set

  /** The JS side: receives every call of a JavaScript module as (module, method, arguments). */
  var jsReceiver: (String, String, List<Any?>) -> Unit = { _, _, _ -> }

  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      jsReceiver(jsInterface.simpleName, method.name, args?.toList() ?: emptyList())
      null
    })

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.remove(listener)
  }

  internal fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}
