// The start: no Flutter engine runs here, so this plays the engine's part under Robolectric (the
// Android host) through EngineHost. It sends each call of the file named by -Dcalls and prints
// every reply and event; permission requests are granted, or denied with -Dpermissions=deny.
// A calls file has one call a line, `channel method {JSON arguments}`; `wait MS` lets that much
// time pass; `#` starts a comment.
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val calls = File(System.getProperty("calls") ?: error("name a calls file with -Dcalls=FILE"))
        val host = EngineHost()
        host.grant = System.getProperty("permissions") != "deny"
        host.onEvent = { println("event: $it") }
        for (raw in calls.readLines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            val parts = line.split(Regex("\\s+"), limit = 3)
            if (parts[0] == "wait") { host.pass(parts[1].toLong()); continue }
            val args = parts.getOrNull(2)?.let { fromJson(JSONObject(it)) }
            val reply = host.call(parts[0], parts[1], args)
            println("${parts[1]} -> ${if (reply.done) reply else "no reply"}")
        }
        host.detach()
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
