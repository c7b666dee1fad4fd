// Stand-in for the mobile ads library: there is no ad network here. See interstitial/InterstitialAd.kt.
package com.google.android.gms.ads

/**
 * Unlike the library, requests take no options and errors carry only a message, with no code.
 */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdShowedFullScreenContent() {}
}
