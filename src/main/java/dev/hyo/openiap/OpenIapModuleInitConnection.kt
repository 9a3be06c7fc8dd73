/*
 * Connects the module to the billing service so that one caller owns each connection attempt and
 * any concurrent callers join it. Under connectionLifecycleLock it decides whether the live
 * connection can be kept, refuses a change while a purchase is pending, and then either joins the
 * current attempt or publishes a new one. The owner checks Play services, builds a client and
 * installs it only if its attempt is still current. It then retires the replaced client, starts
 * the connection and waits up to 15 seconds for the attempt's completion.
 */
package dev.hyo.openiap

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import dev.hyo.openiap.OpenIapModule.ConnectionAttempt
import dev.hyo.openiap.OpenIapModule.ConnectionStart
import dev.hyo.openiap.helpers.isConnectionAttemptCurrent
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun OpenIapModule.runInitConnection(config: InitConnectionConfig?): Boolean {
    val start = synchronized(connectionLifecycleLock) {
        // The pending programs are copied to a set, so the attempt keeps exactly what was seen
        // under the lock.
        val pendingPrograms = pendingBillingPrograms.toSet()
        val requested = requestedConnectionConfiguration(
            pendingPrograms = pendingPrograms,
            requestedConfiguration = config,
            currentConfiguration = liveConnectionConfiguration,
            enqueuedPrograms = liveQueuedPrograms
        )
        val billingClientReady = billingClient?.isReady == true
        // Only an explicit config is passed as an override, so a call with a null config does not
        // force a different configuration on the ready client.
        val duplicateOverride = if (config == null) null else requested

        if (keepsLiveConnection(billingClientReady, liveConnectionConfiguration, duplicateOverride)) {
            return true
        }

        // This is reached only when the live connection is not kept, and rebuilding the client
        // then would disturb the pending purchase.
        if (billingClientReady && pendingPurchase != null) {
            throw OpenIapError.DeveloperError(
                "initConnection cannot change the billing program while a purchase is in progress"
            )
        }

        // This exits the lock block early with a non-owner start, so the caller never builds a
        // second client.
        connectionAttempt?.let { existing ->
            return@synchronized ConnectionStart(
                attempt = existing,
                isOwner = false,
                requested = requested
            )
        }

        // The attempt is stamped with the current generation, so later isConnectionAttemptCurrent
        // checks can tell whether it has been superseded.
        ConnectionAttempt(
            generation = connectionGeneration,
            configuration = requested,
            pendingPrograms = pendingPrograms
        ).also { attempt ->
            connectionAttempt = attempt
        }.let { attempt ->
            ConnectionStart(
                attempt = attempt,
                isOwner = true,
                requested = requested
            )
        }
    }
    val activeAttempt = start.attempt

    if (!start.isOwner) {
        // Another caller owns this attempt; wait for its outcome.
        val joined = withTimeoutOrNull(15_000L) {
            activeAttempt.completion.await()
        } ?: false
        // If the joined attempt used a different configuration from the one this caller asked for,
        // the call recurses into initConnection to connect with its own configuration.
        val requestedDifferentProgram = reconnectsAfterJoin(
            hasOverride = config != null,
            currentConfiguration = activeAttempt.configuration,
            requestedConfiguration = start.requested
        )
        return if (requestedDifferentProgram) initConnection(config) else joined
    }

    // Any exception from the availability check is treated as unavailable.
    val googleApiAvailable = runCatching {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    }.getOrDefault(false)

    if (!googleApiAvailable) {
        finishConnectionAttempt(activeAttempt, expectedClient = null, isConnected = false)
        return false
    }

    val newClient = try {
        buildBillingClient(activeAttempt.configuration, activeAttempt.generation)
    } catch (exception: Throwable) {
        OpenIapLog.warn(
            "Failed to build BillingClient: ${exception.message}",
            "OpenIapModule"
        )
        finishConnectionAttempt(activeAttempt, expectedClient = null, isConnected = false)
        return false
    }

    // The new client is published only if the attempt is still current. Failure callbacks for
    // invalidated operations are gathered here and run after the lock is released.
    val (installed, previousClient, replacedOperationFailures) = synchronized(connectionLifecycleLock) {
        if (isConnectionAttemptCurrent(
                expectedGeneration = connectionGeneration,
                attemptGeneration = activeAttempt.generation,
                isLiveAttempt = connectionAttempt === activeAttempt,
                isPublishedClient = true
            )
        ) {
            val previous = replaceBillingClientLocked(newClient)
            val failures = previous?.takeIf { it !== newClient }?.let { replaced ->
                activeOperations.invalidate(replaced) {
                    OpenIapError.ServiceDisconnected("Billing client was replaced")
                }
            } ?: emptyList()
            Triple(true, previous, failures)
        } else {
            Triple(false, null, emptyList())
        }
    }

    replacedOperationFailures.forEach { fail -> fail() }

    // When the attempt has been superseded, the built client is ended and waiters get false.
    if (!installed) {
        newClient.endConnection()
        activeAttempt.completion.complete(false)
        return false
    }
    // The old client's purchase callback is failed before that client is disconnected.
    previousClient?.takeIf { it !== newClient }?.let { replacedClient ->
        failPurchaseCallbackForClient(
            replacedClient,
            OpenIapError.ServiceDisconnected("Billing client was replaced during purchase")
        )
        replacedClient.endConnection()
    }

    // A client that is already ready needs no startConnection call.
    if (newClient.isReady) {
        finishConnectionAttempt(activeAttempt, expectedClient = newClient, isConnected = true)
        return true
    }

    val listener = InitConnectionListener(this, activeAttempt, newClient)
    // Currency is checked again, now also requiring that newClient is still the published client,
    // because it may have been replaced since it was installed.
    val started = synchronized(connectionLifecycleLock) {
        if (!isConnectionAttemptCurrent(
                expectedGeneration = connectionGeneration,
                attemptGeneration = activeAttempt.generation,
                isLiveAttempt = connectionAttempt === activeAttempt,
                isPublishedClient = billingClient === newClient
            )
        ) {
            null
        } else {
            runCatching { newClient.startConnection(listener) }
        }
    }

    if (started == null) {
        newClient.endConnection()
        activeAttempt.completion.complete(false)
        return false
    }

    // If startConnection throws, the attempt is finished as failed, so the await below finds it
    // already completed.
    started.exceptionOrNull()?.let { exception ->
        OpenIapLog.warn("Billing startConnection failed: ${exception.message}", "OpenIapModule")
        finishConnectionAttempt(activeAttempt, expectedClient = newClient, isConnected = false)
    }

    // The owner waits up to 15 seconds for the listener to complete the attempt. On timeout it
    // finishes the attempt as failed.
    return withTimeoutOrNull(15_000L) {
        activeAttempt.completion.await()
    } ?: run {
        finishConnectionAttempt(activeAttempt, expectedClient = newClient, isConnected = false)
        false
    }
}
