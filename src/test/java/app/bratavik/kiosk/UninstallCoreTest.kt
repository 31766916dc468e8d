/*
 * Tests UninstallCore's pure decisions: the precheck that refuses on a restriction or a block, and
 * the ordered steps derived from the owner, admin and lock facts. It also checks how installer
 * status codes map to outcome words and how the confirm window is timed.
 */
package app.bratavik.kiosk

import app.bratavik.kiosk.UninstallCore.Facts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UninstallCoreTest {
    /**
     * The Facts arguments in order: owner, admin, lock task, restricted, blocked.
     */
    private fun facts(owner: Boolean = false, admin: Boolean = false, lock: Boolean = false, restricted: Boolean = false, blocked: Boolean = false) =
        Facts(owner, admin, lock, restricted, blocked)

    @Test fun aRestrictionOrABlockRefusesBeforeAnyStep() {
        // A restriction refuses even for the device owner; a null result means go ahead.
        assertEquals("blocked", UninstallCore.precheck(facts(owner = true, restricted = true)))
        assertEquals("blocked", UninstallCore.precheck(facts(blocked = true)))
        assertNull(UninstallCore.precheck(facts(owner = true, admin = true, lock = true)))
    }

    @Test fun theLockComesOffFirstAndTheOwnerOrAdminIsGivenUpLast() {
        // When the app is both owner and admin, it gets clear_device_owner and no remove_admin,
        // plus clear_home. stop_lock_task comes first even without the lock flag.
        assertEquals(listOf("stop_lock_task", "clear_home", "pull_back_off", "clear_device_owner"),
            UninstallCore.steps(facts(owner = true, admin = true)))
        assertEquals(listOf("stop_lock_task", "pull_back_off", "remove_admin"),
            UninstallCore.steps(facts(admin = true, lock = true)))
        // With nothing held, only pull_back_off is left.
        assertEquals(listOf("pull_back_off"), UninstallCore.steps(facts()))
    }

    @Test fun installerStatusesMapToOutcomes() {
        // The codes follow PackageInstaller: −1 is pending user action (not final), 0 is success,
        // 2 is blocked (reported as "owner" when the second flag is true), 3 is aborted and 6 is a
        // storage failure.
        assertEquals("confirm", UninstallCore.outcome(-1, false))
        assertFalse(UninstallCore.isFinal("confirm"))
        assertEquals("uninstalled", UninstallCore.outcome(0, false))
        assertEquals("owner", UninstallCore.outcome(2, true))
        assertEquals("blocked", UninstallCore.outcome(2, false))
        assertEquals("cancelled", UninstallCore.outcome(3, true))
        assertEquals("failed", UninstallCore.outcome(6, false))
        assertTrue(UninstallCore.isFinal("failed"))
    }

    @Test fun theWindowCountsDownAndEndsOnResumeAfterTheConfirmOrWhenRunOut() {
        // 200 000 − 50 000 leaves 150 000. A first argument of 500 000, of 40 000 below the
        // second, or of 0 all give 0.
        assertEquals(150_000L, UninstallCore.windowLeft(200_000, 50_000))
        assertEquals(0L, UninstallCore.windowLeft(500_000, 50_000))
        assertEquals(0L, UninstallCore.windowLeft(40_000, 50_000))
        assertEquals(0L, UninstallCore.windowLeft(0, 50_000))
        // The window ends on resume once the confirm has been shown, or when no time is left.
        assertTrue(UninstallCore.endsOnResume(true, 100))
        assertTrue(UninstallCore.endsOnResume(false, 0))
        assertFalse(UninstallCore.endsOnResume(false, 100))
    }
}
