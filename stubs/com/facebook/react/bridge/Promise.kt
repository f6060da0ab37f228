// Stand-in for React Native's Promise (com.facebook.react.bridge): the JS side implements it and
// receives the value or the rejection.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}
