// Stand-in for React Native's native module base types (com.facebook.react.bridge).
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String

  fun onCatalystInstanceDestroy()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun onCatalystInstanceDestroy() {}
}
