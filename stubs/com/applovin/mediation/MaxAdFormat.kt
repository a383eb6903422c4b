// Stand-in for AppLovin MAX's ad formats, which can't be had here: the banner sizes in dp.
package com.applovin.mediation

class MaxAdFormat private constructor(val label: String, val size: Size) {
    class Size(val width: Int, val height: Int)

    companion object {
        val BANNER = MaxAdFormat("BANNER", Size(320, 50))
        val LEADER = MaxAdFormat("LEADER", Size(728, 90))
        val MREC = MaxAdFormat("MREC", Size(300, 250))
    }
}
