// Stand-in for Play services' availability check (not on Maven Central): SUCCESS only when the
// Play services package is installed on the device, else 1 (service missing).
package com.google.android.gms.common

import android.content.Context

object ConnectionResult {
    const val SUCCESS = 0
}

class GoogleApiAvailability {
    fun isGooglePlayServicesAvailable(context: Context) =
        if (runCatching { context.packageManager.getPackageInfo("com.google.android.gms", 0) }.isSuccess) ConnectionResult.SUCCESS else 1

    companion object {
        @JvmStatic
        fun getInstance() = GoogleApiAvailability()
    }
}
