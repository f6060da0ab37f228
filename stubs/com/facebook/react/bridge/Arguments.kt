// Stand-in for React Native's bridge data types (com.facebook.react.bridge), which need the native
// bridge. Maps and arrays hold plain Java values as the real bridge does: JS numbers are doubles,
// getInt truncates, getDouble reads either, and a map getter throws on a missing key.
package com.facebook.react.bridge

class NoSuchKeyException(name: String) : RuntimeException(name)

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getInt(name: String): Int
  fun getDouble(name: String): Double
  fun getArray(name: String): ReadableArray?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
  fun size(): Int
  fun getInt(index: Int): Int
  fun toArrayList(): ArrayList<Any?>
}

/** A map held in Java, as React Native's JavaOnlyMap. */
class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
  private fun value(name: String): Any? = if (values.containsKey(name)) values[name] else throw NoSuchKeyException(name)
  override fun hasKey(name: String) = values.containsKey(name)
  override fun getBoolean(name: String) = value(name) as Boolean
  override fun getInt(name: String) = (value(name) as Number).toInt()
  override fun getDouble(name: String) = (value(name) as Number).toDouble()
  override fun getArray(name: String) = value(name) as ReadableArray?
  override fun toHashMap() = HashMap(values)
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
}

/** An array held in Java, as React Native's JavaOnlyArray. */
class JavaOnlyArray(private val values: List<Any?> = emptyList()) : ReadableArray {
  override fun size() = values.size
  override fun getInt(index: Int) = (values[index] as Number).toInt()
  override fun toArrayList() = ArrayList(values)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
