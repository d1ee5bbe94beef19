package com.bridania.presence

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the plugin as a Flutter app would: FlutterHost does the app's and the engine's part, and this plays
 * the Dart side, line by line of the calls file named by -Dcalls (see the README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class PresenceExample {
    @Test
    fun run() {
        val host = FlutterHost()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            val (command, rest) = line.trim().split(Regex("\\s+"), limit = 2).plus("")
            val words = rest.split(" ")
            when (command) {
                "beacon" -> host.beacon(words[0], words[1].toInt(), words[2].toInt())
                "location" -> host.location(words[0].toDouble(), words[1].toDouble())
                "wait" -> host.wait(rest.toDouble())
                else -> println("$command -> " + host.call(command, if (rest.isEmpty()) null else fromJson(JSONTokener(rest).nextValue())))
            }
            host.dartCalls.forEach { println("dart <- $it") }
            host.dartCalls.clear()
        }
    }

    /**
     * JSON arrays as ArrayList, objects as HashMap<String, Any>, whole numbers as Int when they fit in 32 bits and
     * else as Long, as Flutter's codec delivers what the Dart side sends.
     */
    private fun fromJson(value: Any): Any = when (value) {
        is JSONArray -> ArrayList((0 until value.length()).map { fromJson(value.get(it)) })
        is JSONObject -> HashMap<String, Any>().apply { value.keys().forEach { put(it, fromJson(value.get(it))) } }
        else -> value
    }
}
