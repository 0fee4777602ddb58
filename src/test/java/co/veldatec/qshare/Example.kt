package co.veldatec.qshare

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the calls in the file named by -Dcalls=FILE, one a line ("method arg …", each
 * argument a JSON value), and prints what each promise resolves or rejects. "answer <json>" returns
 * a uri, several, or a tree uri to the system screen last started; "cancel" cancels it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val js = Js()
        val pending = ArrayList<Js.Call>()
        fun report() = pending.removeAll { call ->
            call.settled.also { if (it) println(if (call.error != null) "${call.method} rejected: ${call.error}" else "${call.method} -> ${call.value}") }
        }
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val tokens = JSONTokener(line.substringAfter(' ', "").trim())
            val args = buildList { while (tokens.more()) add(tokens.nextValue()) }
            when (method) {
                "answer" -> js.answer(data(args.single()))
                "cancel" -> js.answer(null, ok = false)
                else -> pending += js.start(method, *args.toTypedArray())
            }
            println("> $line")
            val end = System.currentTimeMillis() + 60_000
            while (pending.any { !it.settled } && shadowOf(js.activity).peekNextStartedActivityForResult() == null &&
                System.currentTimeMillis() < end) pending.first { !it.settled }.await(1)
            report()
        }
    }

    private fun data(answer: Any?): Intent = when (answer) {
        is JSONArray -> Intent().apply {
            val uris = (0 until answer.length()).map { Uri.parse(answer.getString(it)) }
            clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        else -> Intent().setData(Uri.parse(answer.toString()))
    }
}
