// Stand-in for Google Mobile Ads: a banner view. With no ad network a loaded request stays pending,
// so isLoading stays true after loadAd.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var isLoading: Boolean = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun loadAd(request: AdRequest) {
        isLoading = true
    }
}
