/*
 * Holds one Play Billing connection and its state, all guarded by one lock: the published client,
 * the program set it was built with, the queued programs folded into that set, the in-flight
 * connection attempt, a pending purchase and the running operations. initConnection forwards to
 * runInitConnection. Each attempt ends through InitConnectionListener, which calls
 * finishConnectionAttempt. That method records the attempt's configuration as live only if setup
 * succeeded on the still-published client, and then completes the attempt's deferred outside the
 * lock. The top-level functions decide which program set to request and whether the live client is
 * kept.
 */
package dev.hyo.openiap

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CompletableDeferred

/** Connects an app to Google Play Billing. A configuration is the set of programs a client is built with. */
class OpenIapModule(internal val context: Context) {
    /**
     * The completion is set once with the setup result, and a later complete call leaves it
     * unchanged.
     */
    internal class ConnectionAttempt(val generation: Int, val configuration: Set<String>, val pendingPrograms: Set<String>) {
        val completion = CompletableDeferred<Boolean>()
    }

    internal class ConnectionStart(val attempt: ConnectionAttempt, val isOwner: Boolean, val requested: Set<String>)

    /**
     * Ties a purchase's failure callback to the client it runs on, so
     * failPurchaseCallbackForClient matches it by identity.
     */
    internal class PendingPurchase(val client: BillingClient, val fail: (OpenIapError) -> Unit)

    /**
     * Guards the mutable fields below, and it is held only for state changes, never while
     * callbacks run.
     */
    internal val connectionLifecycleLock = Any()
    internal val pendingBillingPrograms = mutableSetOf<String>()
    /**
     * Stays null until an attempt connects on the published client.
     */
    internal var liveConnectionConfiguration: Set<String>? = null
    /**
     * Holds the pending programs merged into the live configuration, which
     * requestedConnectionConfiguration subtracts again when no override is given.
     */
    internal var liveQueuedPrograms = emptySet<String>()
    internal var billingClient: BillingClient? = null
    internal var pendingPurchase: PendingPurchase? = null
    internal var connectionAttempt: ConnectionAttempt? = null
    internal var connectionGeneration = 0
    internal val activeOperations = ActiveOperations()

    suspend fun initConnection(config: InitConnectionConfig? = null): Boolean = runInitConnection(config)

    /**
     * Calls enableBillingProgram once per entry, so {"a","b"} builds
     * newBuilder(context).enableBillingProgram("a").enableBillingProgram("b"), and an empty set
     * builds a client with no programs.
     */
    internal fun buildBillingClient(configuration: Set<String>, generation: Int): BillingClient =
        configuration.fold(BillingClient.newBuilder(context), BillingClient.Builder::enableBillingProgram).build()

    /**
     * Returns the previous client while storing the new one, and it takes no lock itself, so
     * callers must hold connectionLifecycleLock.
     */
    internal fun replaceBillingClientLocked(client: BillingClient) = billingClient.also { billingClient = client }

    /**
     * Clears the purchase under the lock before failing it, so it fails at most once, and the
     * callback runs outside the lock; a purchase on another client, or none, is left alone.
     */
    internal fun failPurchaseCallbackForClient(client: BillingClient, error: OpenIapError) {
        synchronized(connectionLifecycleLock) {
            pendingPurchase?.takeIf { it.client === client }?.also { pendingPurchase = null }
        }?.fail?.invoke(error)
    }

    internal fun finishConnectionAttempt(attempt: ConnectionAttempt, expectedClient: BillingClient?, isConnected: Boolean) {
        synchronized(connectionLifecycleLock) {
            // A newer attempt started in the meantime stays in place.
            if (connectionAttempt === attempt) connectionAttempt = null
            // The identity check keeps a replaced client's late success from overwriting the live
            // state.
            if (isConnected && billingClient === expectedClient) {
                liveConnectionConfiguration = attempt.configuration
                liveQueuedPrograms = attempt.pendingPrograms
            }
        }
        // A disconnect after a successful setup cannot flip the result, because a completed
        // deferred ignores further values.
        attempt.completion.complete(isConnected)
    }
}

/**
 * A config whose program is null still counts as an override and requests only the pending
 * programs.
 */
data class InitConnectionConfig(val enableBillingProgram: String? = null)

sealed class OpenIapError(message: String) : Exception(message) {
    class DeveloperError(message: String) : OpenIapError(message)
    class ServiceDisconnected(message: String) : OpenIapError(message)
}

internal object OpenIapLog {
    fun warn(message: String, tag: String) = Log.w(tag, message)
}

/** Operations running on billing clients, each with the callback that fails it. */
internal class ActiveOperations {
    val running = mutableListOf<Pair<BillingClient, (OpenIapError) -> Unit>>()

    /**
     * Removes every entry for the client and returns thunks that each build a fresh error when
     * invoked, so the caller can run them after leaving a lock; it does no synchronization itself.
     */
    fun invalidate(client: BillingClient, error: () -> OpenIapError): List<() -> Unit> {
        val dropped = running.filter { it.first === client }
        running.removeAll(dropped)
        return dropped.map { (_, fail) -> { fail(error()) } }
    }
}

internal class InitConnectionListener(
    private val module: OpenIapModule,
    private val attempt: OpenIapModule.ConnectionAttempt,
    private val client: BillingClient
) : BillingClientStateListener {
    /**
     * Only OK counts as connected, and every other response code reports false.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) =
        module.finishConnectionAttempt(attempt, client, billingResult.responseCode == BillingClient.BillingResponseCode.OK)

    override fun onBillingServiceDisconnected() = module.finishConnectionAttempt(attempt, client, false)
}

/** Without an override the live configuration stays, its queued programs replaced by the pending ones. */
internal fun requestedConnectionConfiguration(
    pendingPrograms: Set<String>,
    requestedConfiguration: InitConnectionConfig?,
    currentConfiguration: Set<String>?,
    enqueuedPrograms: Set<String>
) = (requestedConfiguration?.let { setOfNotNull(it.enableBillingProgram) }
    ?: (currentConfiguration.orEmpty() - enqueuedPrograms)) + pendingPrograms

/**
 * With live {a,b}, a ready client is kept for override null or {a,b}, but not for {c}, and never
 * when the client is not ready.
 */
internal fun keepsLiveConnection(billingClientReady: Boolean, liveConfiguration: Set<String>?, override: Set<String>?) =
    billingClientReady && (override == null || override == liveConfiguration)

/**
 * An override of {c} against live {a,b} reconnects, while an equal set or no override does not.
 */
internal fun reconnectsAfterJoin(hasOverride: Boolean, currentConfiguration: Set<String>, requestedConfiguration: Set<String>) =
    hasOverride && currentConfiguration != requestedConfiguration
