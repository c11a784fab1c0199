// Stand-in for Google Mobile Ads: told when MobileAds.initialize completes.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
