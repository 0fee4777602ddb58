/*
 * Hosts the React Native screen named "qShare", hands each incoming intent to IncomingShare, and
 * tells Engine when the UI becomes visible or hidden. The launch intent is captured silently. An
 * intent arriving while the activity already exists also emits an INCOMING event, but only when
 * capture reports success.
 */
package co.veldatec.qshare

import android.content.Intent
import android.os.Bundle
import co.veldatec.qshare.core.Engine
import co.veldatec.qshare.core.Events
import co.veldatec.qshare.core.IncomingShare
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is not restored.
        super.onCreate(null)
        // The result is ignored here, so no event is sent for the launch intent.
        IncomingShare.capture(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one.
        setIntent(intent)
        // Let the JS side know a new incoming share was captured.
        if (IncomingShare.capture(intent)) {
            Events.emit(Events.INCOMING, "{}")
        }
    }

    // Tells the engine whether the UI is visible.
    override fun onStart() {
        super.onStart()
        Engine.setForeground(this, true)
    }

    override fun onStop() {
        // Engine is told before super.onStop runs, the reverse of onStart, where it is told after
        // super.onStart.
        Engine.setForeground(this, false)
        super.onStop()
    }

    override fun getMainComponentName(): String = "qShare"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
