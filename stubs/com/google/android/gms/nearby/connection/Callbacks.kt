/*
 * Stand-in for Nearby Connections' callback and info types (play-services-nearby, which no
 * registry here serves). Status is the real one from play-services-basement.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

class ConnectionInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class PayloadTransferUpdate(val payloadId: Long, val status: Int, val bytesTransferred: Long) {
    /**
     * Only SUCCESS is defined in this stub; the library's PayloadTransferUpdate.Status also has
     * FAILURE, IN_PROGRESS and CANCELED.
     */
    object Status {
        const val SUCCESS = 1
    }
}
