package com.symevia

import android.app.Activity
import android.os.Looper
import com.dorlavex.printing.ImageRaster
import com.facebook.react.ReactHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.InvocationTargetException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.symevia.World.Companion.hex

/**
 * The start example: plays the app's JavaScript side. Robolectric starts the app from its
 * manifest, MainActivity is launched, then each step of the JSON list in -Dcalls runs in order:
 * ["Module","method",arg...] calls a module as NativeModules.Module.method(arg...) would,
 * ["together",[call],[call]...] starts calls without awaiting each, the steps "radio", "user",
 * "deny", "printer", "printed" and "host" play the world outside the app, and
 * ["raster",PATH,WIDTH_PX,PAPER_MM,CUT,MARGIN_MM,ALIGN] prints ImageRaster.processImageFile's bytes.
 */
@RunWith(RobolectricTestRunner::class)
class JsHost {
  @Test
  fun run() {
    val session = Session()
    val calls = JSONArray(System.getProperty("calls") ?: "[]")
    for (i in 0 until calls.length()) {
      val step = calls.getJSONArray(i)
      val args = (1 until step.length()).map { step.get(it) }
      when (step.getString(0)) {
        "radio" -> session.world.radio(*args.map { it.toString() }.toTypedArray())
        "user" -> session.answer = step.getString(1)
        "deny" -> session.world.deny(step.getString(1))
        "printer" -> session.world.printer(step.getString(1), step.optLong(2))
        "together" -> session.together(args.map { (it as JSONArray).let { c -> (0 until c.length()).map(c::get) } }).forEach(::println)
        "printed" -> println(session.world.printed(step.getString(1)))
        "host" -> session.host.destroy()
        "raster" -> println(runCatching {
          "raster " + hex(ImageRaster.processImageFile(step.getString(1), step.getInt(2), if (step.isNull(3)) null else step.getInt(3), step.getBoolean(4), step.getDouble(5), step.getInt(6)))
        }.getOrElse { "raster threw $it" })
        else -> println(session.call(step.getString(0), step.getString(1), args.drop(1)))
      }
    }
  }

  /** The started app, its host and activity, and the world around them. */
  class Session {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host: ReactHost = app.reactHost
    val world = World(app)
    val events = mutableListOf<String>()
    /** The user's answer ("ok" or "cancel") to the next request started for a result. */
    var answer: String? = null

    init {
      host.currentReactContext!!.jsReceiver = { _, _, args ->
        val event = "event ${args[0]} ${json(args[1])}"
        events.add(event)
        println(event)
      }
    }

    /** Calls a module's method by its JS name and waits, idling the main looper, for its promise. */
    fun call(module: String, name: String, args: List<Any?>, timeoutMs: Long = 30_000): String =
      together(listOf(listOf(module, name) + args), timeoutMs).single()

    /** Starts each call ([module, method, arg...]) in turn, then waits for all their promises. */
    fun together(calls: List<List<Any?>>, timeoutMs: Long = 30_000): List<String> {
      world.ready()
      val started = calls.map { start(it[0] as String, it[1] as String, it.drop(2)) }
      val deadline = System.currentTimeMillis() + timeoutMs
      while (started.any { (_, promise) -> promise != null && promise.outcome == null } && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        answerUser()
        Thread.sleep(5)
      }
      return started.map { (said, promise) -> promise?.let { "$said ${it.outcome ?: "pending"}" } ?: said }
    }

    /** What the call said at once, and its promise if it takes one. */
    private fun start(module: String, name: String, args: List<Any?>): Pair<String, JsPromise?> {
      val target = host.getNativeModule(module) ?: return "$module.$name threw no module $module" to null
      val method = target.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
      val promise = JsPromise()
      val params = method.parameterTypes.mapIndexed { i, type ->
        if (type == Promise::class.java) promise else bridge(args.getOrNull(i), type)
      }
      try {
        method.invoke(target, *params.toTypedArray())
      } catch (e: InvocationTargetException) {
        return "$module.$name threw ${e.targetException}" to null
      }
      return if (Promise::class.java in method.parameterTypes) "$module.$name" to promise else "$module.$name returned" to null
    }

    private fun answerUser() {
      val request = answer?.let { shadowOf(activity).nextStartedActivityForResult } ?: return
      if (answer == "ok") world.radio("on")
      val result = if (answer == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
      answer = null
      shadowOf(activity).receiveResult(request.intent, result, null)
    }
  }

  class JsPromise : Promise {
    @Volatile var outcome: String? = null

    override fun resolve(value: Any?) { outcome = "resolved ${json(value)}" }

    override fun reject(code: String, message: String?) { outcome = "rejected $code $message" }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  companion object {
    /** A JS value as the bridge hands it to a native parameter: numbers are doubles. */
    fun bridge(value: Any?, type: Class<*>): Any? = when {
      value == null || value == JSONObject.NULL -> null
      type == Int::class.javaPrimitiveType -> (value as Number).toDouble().toInt()
      type == Double::class.javaPrimitiveType -> (value as Number).toDouble()
      value is JSONObject -> JavaOnlyMap(value.keys().asSequence().associateWithTo(LinkedHashMap()) { bridge(value.get(it), Any::class.java) })
      value is JSONArray -> JavaOnlyArray((0 until value.length()).map { bridge(value.get(it), Any::class.java) })
      value is Number -> value.toDouble()
      else -> value
    }

    private fun plain(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is ReadableMap -> JSONObject(value.toHashMap().mapValues { plain(it.value) })
      is ReadableArray -> JSONArray(value.toArrayList().map { plain(it) })
      else -> value
    }

    fun json(value: Any?): String = plain(value).let { if (it is String) JSONObject.quote(it) else it.toString() }
  }
}
