/*
 * Plain JVM tests of three rule objects, with no Android runtime: UnlockClock windows,
 * HomeForward's launcher choice and forward gate, and CheckInCore's ids for the pending wait and
 * the hold. Each class builds its inputs with a small helper whose defaults give the passing case,
 * so a test changes one argument and expects the result to flip.
 */
package app.bratavik.kiosk

import app.bratavik.kiosk.HomeForward.Home
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** UnlockClock: a window counts only on its own boot, before its end and within the ceiling. */
class UnlockClockTest {
    /**
     * Opened at 10 000 on boot "b1" for 60 000, so the window ends at 70 000.
     */
    private val w = UnlockClock.open(10_000, "b1", 60_000)
    /**
     * The defaults put now at 20 000 on the same boot under a 120 000 ceiling, which leaves 70 000
     * − 20 000 = 50 000.
     */
    private fun left(w: UnlockClock.Window = this.w, now: Long = 20_000, boot: String? = "b1") =
        UnlockClock.left(w, now, boot, 120_000)

    @Test fun openWindowLeavesItsRest() { assertEquals(50_000, left()); assertTrue(UnlockClock.running(w, 20_000, "b1", 120_000)) }
    @Test fun neverOpenedIsClosed() = assertEquals(0, left(UnlockClock.Window(0, "b1")))
    @Test fun otherBootIsClosed() = assertEquals(0, left(boot = "b2"))
    /**
     * Boot ids that are both blank do not count as a match, even though the strings are equal.
     */
    @Test fun blankBootOnBothSidesIsClosed() = assertEquals(0, left(UnlockClock.Window(70_000, " "), boot = " "))
    /**
     * A now of 0 is closed even though it lies before the end.
     */
    @Test fun clockNotStartedIsClosed() = assertEquals(0, left(now = 0))
    /**
     * At exactly 70 000 the end is reached, and the end itself already counts as closed.
     */
    @Test fun endPassedIsClosed() { assertEquals(0, left(now = 70_000)); assertFalse(UnlockClock.running(w, 70_000, "b1", 120_000)) }
    /**
     * A 200 000 window is over the 120 000 ceiling, so it gives 0 rather than being cut down to
     * the ceiling, which would have left 110 000 at now 20 000.
     */
    @Test fun longerThanCeilingIsClosed() = assertEquals(0, left(UnlockClock.open(10_000, "b1", 200_000)))
}

/** HomeForward: which launcher gets Home, and when Home is forwarded at all. */
class HomeForwardTest {
    /**
     * The third argument is true for the entries these tests treat as system launchers; the last
     * one is the priority.
     */
    private val own = Home("app.bratavik.pos", "app.bratavik.pos.MainActivity", false, 100)
    private val fallback = Home("com.android.settings", "com.android.settings.FallbackHome", true, 50)
    private val negative = Home("x.neg", "x.neg.Home", true, -1)
    private val sysLow = Home("x.sys1", "x.sys1.Home", true, 1)
    private val sysHigh = Home("x.sys2", "x.sys2.Home", true, 2)
    private val user = Home("x.user", "x.user.Home", false, 9)
    /**
     * pick always receives this app's own package, so the `own` entry can be left out.
     */
    private fun pick(homes: List<Home>, preferred: String? = null) = HomeForward.pick(homes, own.pkg, preferred)

    /**
     * This app, the FallbackHome activity and a negative priority are all left out, so nothing
     * remains and the result is null.
     */
    @Test fun ownFallbackAndNegativeAreNeverPicked() = assertNull(pick(listOf(own, fallback, negative)))
    /**
     * The preferred value is trimmed and cut at "/", so only its package part is matched. Here it
     * beats a system entry.
     */
    @Test fun preferredPackageWinsByItsPkgPart() = assertEquals(user, pick(listOf(sysHigh, user), " x.user/x.user.Other "))
    /**
     * When the preferred package is this app or is not in the list, the highest-priority system
     * entry wins (2 over 1). The user entry loses despite its priority of 9.
     */
    @Test fun ownOrAbsentPreferredFallsToSystem() {
        assertEquals(sysHigh, pick(listOf(own, sysHigh, user), own.pkg))
        assertEquals(sysHigh, pick(listOf(sysLow, sysHigh, user), "x.gone"))
    }
    /**
     * With no system entry the highest priority wins: 9 beats 3.
     */
    @Test fun withoutSystemTheHighestOtherIsPicked() =
        assertEquals(user, pick(listOf(user.copy(pkg = "x.u0", priority = 3), user)))

    /**
     * The defaults are the one case that forwards; each test below turns off a single condition.
     */
    private fun fwd(home: Boolean = true, wanted: Boolean = true, released: Boolean = false, unlocked: Boolean = true,
                    lockTask: Boolean = false, now: Long = 10_000, last: Long = 0) =
        HomeForward.shouldForward(home, wanted, released, unlocked, lockTask, now, last)

    @Test fun homeWhileUnlockedIsForwarded() = assertTrue(fwd())
    @Test fun noHomeIntentIsNotForwarded() = assertFalse(fwd(home = false))
    @Test fun unpairedIsNotForwarded() = assertFalse(fwd(wanted = false))
    @Test fun releasedIsNotForwarded() = assertFalse(fwd(released = true))
    @Test fun lockedIsNotForwarded() = assertFalse(fwd(unlocked = false))
    @Test fun lockTaskIsNotForwarded() = assertFalse(fwd(lockTask = true))
    /**
     * With now at 10 000, a last forward less than MIN_GAP_MS ago is dropped, and a gap of exactly
     * MIN_GAP_MS passes.
     */
    @Test fun burstWithinGapIsDropped() {
        assertFalse(fwd(last = 10_000 - HomeForward.MIN_GAP_MS + 1))
        assertTrue(fwd(last = 10_000 - HomeForward.MIN_GAP_MS))
    }
}

/** CheckInCore: one wait at a time, stale ids do nothing, the hold ends with its own id. */
class CheckInCoreTest {
    /**
     * JUnit makes a new instance for every test, so each test starts with a fresh core.
     */
    private val core = CheckInCore()

    /**
     * begin returns the new wait together with the one it replaced, which is null the first time,
     * and ids rise by one.
     */
    @Test fun beginReplacesThePendingWait() {
        val (a, none) = core.begin(60_000)
        val (b, replaced) = core.begin(60_000)
        assertNull(none); assertEquals(a, replaced); assertEquals(a.id + 1, b.id); assertEquals(b.id, core.pendingId())
    }
    @Test fun idWrapsToOne() {
        // Reflection sets the private counter to Int.MAX_VALUE. The next id wraps to 1, not 0, and
        // 0 is what pendingId returns when nothing is pending.
        CheckInCore::class.java.getDeclaredField("lastId").apply { isAccessible = true }.setInt(core, Int.MAX_VALUE)
        assertEquals(1, core.begin(60_000).first.id)
    }
    /**
     * An id of 0 never matches. A fire succeeds once, and only for the pending id, and afterwards
     * nothing is pending.
     */
    @Test fun fireOnlyForThePendingId() {
        val a = core.begin(60_000).first
        assertFalse(core.fire(0)); assertFalse(core.fire(a.id + 1))
        assertTrue(core.fire(a.id)); assertFalse(core.fire(a.id)); assertEquals(0, core.pendingId())
    }
    @Test fun fireWithNothingPendingIsStale() = assertFalse(core.fire(1))
    /**
     * After the fire the id is held, and done releases that id a single time.
     */
    @Test fun doneReleasesOnlyTheHeldId() {
        val a = core.begin(60_000).first.also { core.fire(it.id) }
        assertFalse(core.done(a.id + 1)); assertTrue(core.done(a.id)); assertFalse(core.done(a.id))
    }
    /**
     * stop returns the pending wait and drops the held id as well, so neither id works afterwards
     * and a second stop returns null.
     */
    @Test fun stopDropsWaitAndHold() {
        val a = core.begin(60_000).first; core.fire(a.id)
        val b = core.begin(60_000).first
        assertEquals(b, core.stop()); assertFalse(core.done(a.id)); assertFalse(core.fire(b.id)); assertNull(core.stop())
    }
    /**
     * begin clamps its argument, so 1 ms becomes MIN_WAIT_MS, and Long.MAX_VALUE is capped at
     * MAX_WAIT_MS.
     */
    @Test fun waitsAreClampedBothWays() {
        assertEquals(CheckInCore.MIN_WAIT_MS, core.begin(1).first.ms)
        assertEquals(CheckInCore.MAX_WAIT_MS, CheckInCore.clampWait(Long.MAX_VALUE))
    }
    /**
     * Delays, unlike waits, have no minimum: −5 becomes 0 and 5 stays 5.
     */
    @Test fun delaysHaveNoFloorButACeiling() {
        assertEquals(0, CheckInCore.clampDelay(-5)); assertEquals(5, CheckInCore.clampDelay(5))
        assertEquals(CheckInCore.MAX_DELAY_MS, CheckInCore.clampDelay(Long.MAX_VALUE))
    }
    /**
     * Both flags must be true for the delay to hold.
     */
    @Test fun delayHoldsOnlyWhenAskedOnMains() {
        assertTrue(CheckInCore.holdDelay(true, true)); assertFalse(CheckInCore.holdDelay(true, false)); assertFalse(CheckInCore.holdDelay(false, true))
    }
    /**
     * The first argument behaves as an SDK level. Up to 30 the alarm is always exact; from 31 (S)
     * it is exact only when the second flag allows it.
     */
    @Test fun exactAlarmAlwaysBeforeSThenOnlyWhenAllowed() {
        assertTrue(CheckInCore.exactAlarm(30, false)); assertFalse(CheckInCore.exactAlarm(31, false)); assertTrue(CheckInCore.exactAlarm(31, true))
    }
}
