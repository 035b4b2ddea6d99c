// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the app's calls run
// without any network, and nothing is shown or fetched.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /** Nothing needs setting up here, so initialization completes at once. */
    fun initialize(context: Context, listener: () -> Unit) {
        // Called at once with no status; the SDK passes an InitializationStatus to its listener.
        listener()
    }
}
