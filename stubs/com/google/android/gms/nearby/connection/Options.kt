/*
 * Stand-in for Nearby Connections' options (play-services-nearby, which no registry here serves):
 * the strategy is carried along; the in-process medium has one topology for all of them.
 */
package com.google.android.gms.nearby.connection

class Strategy private constructor() {
    companion object {
        @JvmField val P2P_CLUSTER = Strategy()
        @JvmField val P2P_POINT_TO_POINT = Strategy()
    }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy)
    }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder {
        private var strategy = Strategy.P2P_CLUSTER
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy)
    }
}
