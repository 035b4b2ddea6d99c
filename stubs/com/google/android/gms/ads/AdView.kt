// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an empty banner view that
// keeps its unit id, size and request and makes no network call.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    /**
     * Can be set any number of times here; the SDK's AdView accepts the unit id only once.
     */
    var adUnitId: String = ""
    var request: AdRequest? = null
        private set
    private var size: AdSize? = null

    fun getAdSize(): AdSize? {
        return size
    }
    fun setAdSize(adSize: AdSize) {
        size = adSize
    }
    fun loadAd(adRequest: AdRequest) {
        request = adRequest
    }
}
