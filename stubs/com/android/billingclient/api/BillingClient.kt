// Stand-in for Google Play's billing client (not on Maven Central). It reaches no billing service:
// setup answers OK, and the client turns ready, when the Play Store package is installed.
package com.android.billingclient.api

import android.content.Context

class BillingClient(private val context: Context, val enabledPrograms: Set<String>) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = runCatching { context.packageManager.getPackageInfo("com.android.vending", 0) }.isSuccess
        listener.onBillingSetupFinished(BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
    }

    fun endConnection() { isReady = false }

    class Builder(private val context: Context) {
        private val programs = mutableSetOf<String>()
        fun enableBillingProgram(program: String) = apply { programs += program }
        fun build() = BillingClient(context, programs.toSet())
    }

    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingResult(val responseCode: Int)
