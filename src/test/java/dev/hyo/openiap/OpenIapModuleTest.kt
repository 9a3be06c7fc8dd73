/*
 * Robolectric tests that register package entries in the shadow package manager and then drive
 * initConnection, checking client reuse, failure when either Play services or the Play Store is
 * absent, program switching, and blocking by in-flight work. connectionRules checks the pure
 * decision functions with worked sets.
 */
package dev.hyo.openiap

import android.content.pm.PackageInfo
import dev.hyo.openiap.helpers.isConnectionAttemptCurrent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenIapModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = OpenIapModule(app)
    private val program = InitConnectionConfig("external-offer")

    /**
     * Registers a bare PackageInfo per name, which is enough for getPackageInfo lookups by package
     * name to succeed.
     */
    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    @Test
    fun connectsAndKeepsTheLiveClient() = runBlocking {
        install("com.google.android.gms", "com.android.vending")
        assertTrue(module.initConnection())
        val client = module.billingClient
        // A second call without an override keeps the identical client instance.
        assertTrue(module.initConnection())
        assertTrue(client === module.billingClient)
    }

    @Test
    fun failsWithoutPlayServicesOrBillingService() = runBlocking {
        // The Play Store alone fails, and Play services alone fails after the store is removed, so
        // both packages are needed.
        install("com.android.vending")
        assertFalse(module.initConnection())
        shadowOf(app.packageManager).removePackage("com.android.vending")
        install("com.google.android.gms")
        assertFalse(module.initConnection())
    }

    @Test
    fun switchesTheBillingProgram() = runBlocking {
        install("com.google.android.gms", "com.android.vending")
        module.initConnection()
        val old = module.billingClient!!
        assertTrue(module.initConnection(program))
        assertEquals(setOf("external-offer"), module.liveConnectionConfiguration)
        assertEquals(setOf("external-offer"), module.billingClient!!.enabledPrograms)
        // The replaced client is no longer ready after the switch.
        assertFalse(old.isReady)
    }

    @Test
    fun aPurchaseBlocksASwitchUntilItsClientIsReplaced() = runBlocking {
        install("com.google.android.gms", "com.android.vending")
        module.initConnection()
        val old = module.billingClient!!
        val failures = mutableListOf<OpenIapError>()
        // A running operation plus a pending purchase on the old client make the switch throw
        // DeveloperError.
        module.activeOperations.running += old to { e: OpenIapError -> failures += e }
        module.pendingPurchase = OpenIapModule.PendingPurchase(old) { failures += it }
        assertTrue(runCatching { module.initConnection(program) }.exceptionOrNull() is OpenIapError.DeveloperError)
        // Ending the old client lets the next switch proceed.
        old.endConnection()
        assertTrue(module.initConnection(program))
        // Counts two failures: one from the running operation and one from the pending purchase,
        // both failed with ServiceDisconnected.
        assertEquals(2, failures.count { it is OpenIapError.ServiceDisconnected })
        assertTrue(module.activeOperations.running.isEmpty() && module.pendingPurchase == null)
    }

    @Test
    fun connectionRules() {
        val live = setOf("a", "b")
        // The override gives {c}+{q}, and without an override the result is {a,b}-{a}+{q}, which
        // is {b,q}.
        assertEquals(setOf("c", "q"), requestedConnectionConfiguration(setOf("q"), InitConnectionConfig("c"), live, setOf("a")))
        assertEquals(setOf("b", "q"), requestedConnectionConfiguration(setOf("q"), null, live, setOf("a")))
        assertTrue(keepsLiveConnection(true, live, null) && keepsLiveConnection(true, live, live))
        assertFalse(keepsLiveConnection(true, live, setOf("c")) || keepsLiveConnection(false, live, null))
        assertTrue(reconnectsAfterJoin(true, live, setOf("c")))
        assertFalse(reconnectsAfterJoin(true, live, live) || reconnectsAfterJoin(false, live, setOf("c")))
        assertTrue(isConnectionAttemptCurrent(1, 1, true, true))
        // A generation mismatch, or an attempt that is not live, makes the attempt stale.
        assertFalse(isConnectionAttemptCurrent(2, 1, true, true) || isConnectionAttemptCurrent(1, 1, false, true))
        assertFalse(isConnectionAttemptCurrent(1, 1, true, false))
    }
}
