package app.bratavik.kiosk

// The rules of the LockTask uninstall loop, kept off the Android classes they
// are about so they run on a desk.
object UninstallCore {

    // EXTRA_STATUS values from PackageInstaller.
    const val STATUS_FAILURE = 1
    const val STATUS_FAILURE_BLOCKED = 2
    const val STATUS_FAILURE_ABORTED = 3
    const val STATUS_FAILURE_INVALID = 4
    const val STATUS_FAILURE_CONFLICT = 5
    const val STATUS_FAILURE_STORAGE = 6
    const val STATUS_FAILURE_INCOMPATIBLE = 7
    const val STATUS_PENDING_USER_ACTION = -1
    const val STATUS_SUCCESS = 0

    // The window pull_back_off opens for the uninstall.
    const val WINDOW_MS = 180_000L

    // How long the admin-only poll waits for isAdminActive() to clear after
    // removeActiveAdmin(), and how often it looks.
    const val ADMIN_WAIT_MS = 5_000L
    const val ADMIN_POLL_MS = 200L
    /**
     * 5_000 / 200 gives 25 polls.
     */
    fun adminPolls(): Int = (ADMIN_WAIT_MS / ADMIN_POLL_MS).toInt()

    // What the device knows about this app's hold on it.
    data class Facts(
        val deviceOwner: Boolean,
        val activeAdmin: Boolean,
        val lockTask: Boolean,
        val restricted: Boolean,
        val uninstallBlocked: Boolean,
    )

    // A reason the uninstall cannot even start, or null.
    fun precheck(f: Facts): String? =
        if (f.restricted || f.uninstallBlocked) "blocked" else null

    // The steps the facts call for, in order: the lock and the home pin come
    // off first, and the owner or admin is given up last.
    fun steps(f: Facts): List<String> = buildList {
        // Lock task is stopped whenever it is on, even without device owner.
        if (f.deviceOwner || f.lockTask) add("stop_lock_task")
        if (f.deviceOwner) add("clear_home")
        // pull_back_off always runs, and always before the owner or admin is given up.
        add("pull_back_off")
        if (f.deviceOwner) {
            // A device owner is never also sent through remove_admin.
            add("clear_device_owner")
        } else if (f.activeAdmin) {
            add("remove_admin")
        }
    }

    // PackageInstaller's status as an outcome. A blocked failure while this app
    // was device owner at the request is reported as "owner".
    fun outcome(status: Int, ownerAtCall: Boolean): String = when (status) {
        STATUS_PENDING_USER_ACTION -> "confirm"
        STATUS_SUCCESS -> "uninstalled"
        // A blocked failure during a request made as owner is reported as "owner".
        STATUS_FAILURE_BLOCKED -> if (ownerAtCall) "owner" else "blocked"
        STATUS_FAILURE_ABORTED -> "cancelled"
        else -> "failed"
    }

    // A confirm prompt still waits for the user; any other outcome is terminal.
    fun isFinal(outcome: String): Boolean = outcome != "confirm"

    // Whether the uninstall ends on resume: once the confirm prompt was opened,
    // or when the window has run out.
    fun endsOnResume(confirmOpened: Boolean, windowLeftMs: Long): Boolean =
        confirmOpened || windowLeftMs <= 0

    // Time left in the uninstall window; 0 when there is none or when it claims
    // more than WINDOW_MS.
    fun windowLeft(untilElapsed: Long, nowElapsed: Long): Long {
        // Non-positive times mean no window was stored.
        if (untilElapsed <= 0 || nowElapsed <= 0) return 0
        val left = untilElapsed - nowElapsed
        // For example, until 200_000 and now 50_000 gives 150_000; a gap over WINDOW_MS gives 0.
        return if (left in 1..WINDOW_MS) left else 0
    }
}
