package co.veldatec.qshare

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Environment
import android.os.Looper
import co.veldatec.qshare.bridge.QSharePackage
import co.veldatec.qshare.core.Device
import co.veldatec.qshare.core.Offer
import co.veldatec.qshare.core.RemoteFile
import co.veldatec.qshare.core.Transfer
import co.veldatec.qshare.core.TransferManager
import co.veldatec.qshare.engine.HttpRange
import co.veldatec.qshare.engine.HttpResponse
import co.veldatec.qshare.engine.MiniHttpServer
import java.io.ByteArrayInputStream
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * React Native's part, as the JavaScript side would play it: a bridge context on the application,
 * the modules made by QSharePackage as MainApplication adds it, an activity on screen, and calls by
 * method name with promises.
 */
class Js {
    val app: Application = RuntimeEnvironment.getApplication()
    val context = BridgeReactContext(app)
    val module: NativeModule = QSharePackage().createNativeModules(context).single()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // As on a phone, the public Download folder lies in external storage (FileProvider's root).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        module.initialize()
        context.onHostResume(activity)
    }

    class Rejected(message: String) : Exception(message)

    /** One call's promise. */
    class Call(val method: String) : Promise {
        private val latch = CountDownLatch(1)
        @Volatile var value: Any? = null
        @Volatile var error: String? = null
        val settled get() = latch.count == 0L

        override fun resolve(value: Any?) { this.value = value; latch.countDown() }
        private fun fail(message: String?) { error = message ?: "rejected"; latch.countDown() }
        override fun reject(code: String, message: String?) = fail(message)
        override fun reject(code: String, throwable: Throwable?) = fail(throwable?.message)
        override fun reject(code: String, message: String?, throwable: Throwable?) = fail(message)
        override fun reject(throwable: Throwable) = fail(throwable.message)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(throwable.message)
        override fun reject(code: String, userInfo: WritableMap) = fail(code)
        override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(throwable?.message)
        override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(message)
        override fun reject(message: String) = fail(message)

        /** Waits for the promise, running the main looper meanwhile; false when it is still pending. */
        fun await(seconds: Long = 60): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                if (System.currentTimeMillis() > end) return false
            }
            return true
        }
    }

    /** Invokes a @ReactMethod by name as JavaScript would, converting JSON-like arguments. */
    fun start(method: String, vararg args: Any?): Call {
        val m = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val call = Call(method)
        val values = m.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) return@mapIndexed call
            when (val arg = args.getOrNull(i)) {
                null, JSONObject.NULL -> null
                is JSONObject, is JSONArray -> arg.toString()
                is Number -> if (type == Double::class.javaPrimitiveType) arg.toDouble() else if (type == Int::class.javaPrimitiveType) arg.toInt() else arg
                else -> arg
            }
        }
        m.invoke(module, *values.toTypedArray())
        return call
    }

    /** Calls and waits: the resolved value, or [Rejected] with the message. */
    fun call(method: String, vararg args: Any?): Any? {
        val call = start(method, *args)
        check(call.await()) { "$method did not settle" }
        call.error?.let { throw Rejected(it) }
        return call.value
    }

    fun rejection(method: String, vararg args: Any?): String? =
        try { call(method, *args); null } catch (e: Rejected) { e.message }

    /** The system's part: answers the screen last started for a result. */
    fun answer(data: Intent?, ok: Boolean = true) {
        val started = shadowOf(activity).nextStartedActivityForResult
        context.onActivityResult(activity, started.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    /** This device's LAN announcement, as the network sees it (ShadowNsdManager). */
    fun announced(): NsdServiceInfo {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val key = NsdServiceInfo().apply {
            serviceName = "qShare-" + Device.id(app).take(8)
            serviceType = "_qshare._tcp"
        }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
    }

    /**
     * A file received over the LAN from a peer the test plays (a server of [bytes]), accepted as
     * Offers.respond accepts; returns the finished transfer.
     */
    fun receive(name: String, bytes: ByteArray, mime: String = "application/octet-stream"): Transfer {
        val server = MiniHttpServer { request ->
            val range = HttpRange.parse(request.headers["range"], bytes.size.toLong())!!
            val length = range.last - range.first + 1
            HttpResponse(206, body = ByteArrayInputStream(bytes, range.first.toInt(), length.toInt()), length = length)
        }
        val offer = Offer("lan", "peer", "Peer", "s", "t", listOf(RemoteFile(name, name, bytes.size.toLong(), mime)), null, "127.0.0.1", server.start())
        try {
            TransferManager.acceptOffer(offer)
            until { TransferManager.all().any { it.itemId == name && it.status == Transfer.DONE } }
        } finally {
            server.stop()
        }
        return TransferManager.all().last { it.itemId == name }
    }

    /** Runs the main looper until [done] holds. */
    fun until(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
