// Stand-in for Google Mobile Ads, which no registry here serves: only the members that
// MainActivity calls. It makes no network call and shows no real ad; a shown interstitial is one
// log line naming its ad unit id.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View

object MobileAds {
    /**
     * The listener runs at once on the caller's thread, unlike the Mobile Ads SDK, which calls it
     * later, once initialization completes.
     */
    fun initialize(context: Context, listener: () -> Unit) = listener()

    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}

class RequestConfiguration private constructor() {
    class Builder {
        fun build() = RequestConfiguration()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
}

/** The banner: a plain view of the size that the layout gives it. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i("AdView", "banner loaded")
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    /** Finishes loading later on the main looper, as a real load would, then tells the listener. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            isLoaded = true
            adListener?.onAdLoaded()
        }
    }

    fun show() {
        Log.i("InterstitialAd", "shown: $adUnitId")
    }
}
