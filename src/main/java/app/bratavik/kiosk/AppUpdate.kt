package app.bratavik.kiosk

import android.Manifest
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * The kiosk's own self-update: download, verify and hand the APK to
 * Android's PackageInstaller.
 *
 * Pure mechanism: nothing here knows the policy.
 *
 * Download integrity is streaming sha256 + byte count, plus one archive
 * parse that checks the bytes are the package and version expected.
 * Installation always goes through a PackageInstaller session, whose result
 * comes back through [UpdateStatusReceiver].
 */
object AppUpdate {
    private const val TAG = "YeyaUpdate"

    /** One download/install at a time, whatever asks. */
    @Volatile private var busy = false

    /** Receives the update stages (called on main). */
    private var listener: ((Map<String, Any?>) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    fun listen(fn: (Map<String, Any?>) -> Unit) { listener = fn }
    fun unlisten() { listener = null }

    internal fun emit(stage: String, extra: Map<String, Any?> = emptyMap()) {
        val l = listener ?: return
        // The listener is read before posting, so a stage emitted just before unlisten() still
        // reaches the listener that was set when it was emitted.
        main.post { l(mapOf("stage" to stage) + extra) }
    }

    /** App-private and excluded from backup. */
    private fun updateDir(context: Context): File =
        File(context.noBackupFilesDir, "update").apply { mkdirs() }

    // ── Capability ────────────────────────────────────────────────────────────

    /** What this device can do for a self-update. */
    fun capability(context: Context): Map<String, Any?> {
        val pm = context.packageManager
        // Any lookup error counts as not declared.
        val declared = runCatching {
            @Suppress("DEPRECATION")
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()),
                )
            } else {
                pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
            }
            pkg.requestedPermissions?.any {
                it == Manifest.permission.REQUEST_INSTALL_PACKAGES
            } == true
        }.getOrDefault(false)

        // What the OS currently permits, not what the manifest asks for.
        val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before API 26 there is no per-app install permission to check, so this is true.
            runCatching { pm.canRequestPackageInstalls() }.getOrDefault(false)
        } else true

        val um = context.getSystemService(Context.USER_SERVICE) as? UserManager
        val restricted = listOf(
            UserManager.DISALLOW_INSTALL_APPS,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
            UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
        ).any { runCatching { um?.hasUserRestriction(it) == true }.getOrDefault(false) }

        return mapOf(
            "permissionDeclared" to declared,
            "canRequestInstalls" to canInstall,
            // Any user restriction that blocks installs on its own.
            "restricted" to restricted,
            "installer" to installerOf(context),
            "sunmiStore" to Kiosk.hasApp(context, "store"),
            "sunmiOta" to Kiosk.hasApp(context, "ota"),
            "lockTask" to (LockTask.state(context) != ActivityManager.LOCK_TASK_MODE_NONE),
            // Session commits without user action need API 31.
            "silentSelfUpdate" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S),
            "deviceOwner" to LockTask.isDeviceOwner(context),
            "sdkInt" to Build.VERSION.SDK_INT,
        )
    }

    /**
     * Null when no installer is recorded or the lookup throws.
     */
    private fun installerOf(context: Context): String? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.packageManager
                .getInstallSourceInfo(context.packageName)
                .installingPackageName
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()

    // ── Download ──────────────────────────────────────────────────────────────

    /**
     * Download and verify off the main thread, then report the result to
     * [done] on the main thread. Nothing is installed here.
     */
    fun download(
        context: Context,
        url: String,
        sha256: String,
        bytes: Long,
        versionCode: Long,
        done: (Map<String, Any?>) -> Unit,
    ) {
        // The application context is kept so the worker thread holds no Activity.
        val app = context.applicationContext
        if (busy) {
            done(mapOf("ok" to false, "reason" to "busy"))
            return
        }
        if (!UpdateCore.allowedUrl(url)) {
            done(mapOf("ok" to false, "reason" to "url"))
            return
        }
        if (!UpdateCore.validSha256(sha256)) {
            done(mapOf("ok" to false, "reason" to "sha256"))
            return
        }

        // Set only after the URL and digest checks pass, so a rejected request never holds the
        // slot.
        busy = true
        Thread {
            val result = try {
                // The digest is lowercased once here, so a caller's uppercase hex is compared in
                // one case.
                fetchAndCheck(app, url, sha256.lowercase(), bytes, versionCode)
            } catch (e: Throwable) {
                Log.w(TAG, "update download failed (${e.javaClass.simpleName})")
                mapOf("ok" to false, "reason" to "network")
            } finally {
                // Cleared in finally so a throw from fetchAndCheck still frees the slot, and
                // cleared before done runs so done can start another download.
                busy = false
            }
            // The result is always delivered on the main thread, even when the worker throws.
            main.post { done(result) }
        }.apply { name = "yeya-update"; isDaemon = true }.start()
    }

    private fun fetchAndCheck(
        context: Context,
        url: String,
        sha256: String,
        bytes: Long,
        versionCode: Long,
    ): Map<String, Any?> {
        val dir = updateDir(context)
        // Only ever hold the current download.
        dir.listFiles()?.forEach { it.delete() }
        // The .part suffix marks an unverified file; only a file that passed verify is renamed to
        // .apk.
        val part = File(dir, "yeya-$versionCode.apk.part")

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            instanceFollowRedirects = false // the policy URL is the origin
        }
        try {
            // Redirects are not followed, so a 3xx arrives here and is reported as "http" with its
            // status.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                return mapOf("ok" to false, "reason" to "http", "status" to conn.responseCode)
            }
            // The declared size wins; Content-Length is the fallback.
            val total = if (bytes > 0) bytes else conn.contentLengthLong
            // With no declared size and no Content-Length, total is -1 and progress reports -1.0
            // as the total.
            emit("downloading", mapOf("received" to 0.0, "total" to total.toDouble()))

            val download = try {
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val d = UpdateCore.copyHashing(input, out, bytes) { received ->
                            emit(
                                "downloading",
                                mapOf("received" to received.toDouble(),
                                    "total" to total.toDouble()),
                            )
                        }
                        // Flushed to disk before the rename, so a crash cannot leave a final .apk
                        // with unwritten bytes.
                        out.fd.sync()
                        d
                    }
                }
            } catch (e: UpdateCore.TooLarge) {
                part.delete()
                return mapOf("ok" to false, "reason" to "too_large")
            } catch (e: IOException) {
                // A full disk is reported as storage, not network.
                part.delete()
                // With no declared size, 50 MiB is assumed: 50 shl 20 = 52,428,800 bytes. Below
                // that free space, the failure is reported as storage.
                val need = if (bytes <= 0L) 50L shl 20 else bytes
                val tag = if (dir.usableSpace >= need) "network" else "storage"
                return mapOf("ok" to false, "reason" to tag)
            }

            emit("verifying")
            // Null means the hash and size matched; otherwise the result is the reason to report.
            val mismatch = UpdateCore.verify(download, sha256, bytes)
            if (mismatch != null) {
                part.delete()
                return mapOf("ok" to false, "reason" to mismatch)
            }

            val apk = File(dir, "yeya-$versionCode.apk")
            if (!part.renameTo(apk)) {
                part.delete()
                return mapOf("ok" to false, "reason" to "storage")
            }

            // The parse runs on the renamed .apk, and the file is deleted if the package, version
            // or signers don't fit.
            val problem = archiveProblem(context, apk)
            if (problem != null) {
                apk.delete()
                return mapOf("ok" to false, "reason" to problem)
            }
            return mapOf(
                "ok" to true,
                "path" to apk.absolutePath,
                "sha256" to download.sha256,
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Parses the downloaded APK and lets [UpdateCore.checkArchive] compare it
     * with the installed app. Returns null when it passes.
     */
    private fun archiveProblem(context: Context, apk: File): String? {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        // An archive the package manager cannot parse is reported as "archive".
        val archive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getPackageArchiveInfo(
                apk.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong()),
            )
        } else {
            pm.getPackageArchiveInfo(apk.absolutePath, flags)
        } ?: return "archive"

        // Without the installed package to compare against, reject.
        val installed = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()),
                )
            } else {
                pm.getPackageInfo(context.packageName, flags)
            }
        }.getOrNull() ?: return "archive"

        return UpdateCore.checkArchive(
            archive.packageName,
            versionCodeOf(archive),
            signers(archive, history = true),
            context.packageName,
            versionCodeOf(installed),
            // The installed app's baseline is its current signers only.
            signers(installed, history = false),
        )
    }

    private fun versionCodeOf(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()

    /**
     * SHA-256 fingerprints of the signing certificates. With [history], a
     * single-signer package contributes its whole signing certificate history.
     */
    private fun signers(p: PackageInfo, history: Boolean): Set<String> {
        fun hash(b: ByteArray) =
            UpdateCore.hex(MessageDigest.getInstance("SHA-256").digest(b))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = p.signingInfo ?: return emptySet()
            // A package with several signers has no single lineage, so it always uses its current
            // signers.
            val sigs = if (info.hasMultipleSigners() || !history) {
                info.apkContentsSigners
            } else info.signingCertificateHistory
            // An absent signing info or signer list gives an empty set, not null.
            return sigs?.map { hash(it.toByteArray()) }?.toSet() ?: emptySet()
        }
        @Suppress("DEPRECATION")
        return p.signatures?.map { hash(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    // ── Install ───────────────────────────────────────────────────────────────

    /**
     * Hand a downloaded file to PackageInstaller. The file is re-hashed while
     * it is written into the session; the outcome arrives in [onStatus].
     */
    fun install(context: Context, path: String, sha256: String): String {
        val app = context.applicationContext
        val file = File(path)
        // Commit only what we downloaded: canonical paths keep a symlink in
        // the update directory from reaching anything else.
        val ours = updateDir(app).canonicalPath
        // Also rejects a directory or a missing file, since isFile is false for both.
        if (file.parentFile?.canonicalPath != ours || !file.isFile) return "path"
        if (!UpdateCore.validSha256(sha256)) return "sha256"

        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(app.packageName)
            setSize(file.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED // API 31 (S)
            )
        }
        // -1 marks "no session yet", so the catch abandons only a session that was created.
        var session = -1
        return try {
            session = installer.createSession(params)
            installer.openSession(session).use { channel ->
                val copy = file.inputStream().use { input ->
                    channel.openWrite("base.apk", 0, file.length()).use { out ->
                        // Re-hash on the commit path: anything changing the
                        // file between download and here must fail the commit,
                        // not reach PackageInstaller.
                        val c = UpdateCore.copyHashing(input, out, file.length())
                        // The session's bytes are synced before the digest is checked and the
                        // session committed.
                        channel.fsync(out)
                        c
                    }
                }
                // Checks both the digest and that the bytes copied equal the file's length.
                if (UpdateCore.verify(copy, sha256, file.length()) != null) {
                    // Abandoned before returning, so a failed check leaves no session behind;
                    // nothing is committed.
                    channel.abandon()
                    return "sha256"
                }
                // The installer fills in the status extras, so the intent
                // must be mutable on Android 12+.
                val status = Intent(app, UpdateStatusReceiver::class.java)
                    .setPackage(app.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0)
                val dispatch = PendingIntent.getBroadcast(
                    app, session, status, flags,
                )
                channel.commit(dispatch.intentSender)
            }
            // Not "installed": `commit` returning only means the system
            // accepted the session; the receiver reports the outcome.
            emit("installing")
            Log.i(TAG, "update handed to Android's installer")
            "committed"
        } catch (e: Throwable) {
            // Class names only, no messages.
            Log.w(TAG, "could not start the install (${e.javaClass.simpleName})")
            // Don't leak the session on a failed attempt.
            if (session >= 0) runCatching { installer.abandonSession(session) }
            "failed"
        }
    }

    // ── Install status ────────────────────────────────────────────────────────

    /** Receives every PackageInstaller commit result. */
    internal fun onStatus(context: Context, intent: Intent) {
        // A result without a status is treated as a failure.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system wants a confirmation; show it over the current
            // Activity if there is one.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            val current = Kiosk.currentActivity()
            // Without a confirmation intent or a current Activity, the stage is "failed" with
            // reason "confirm_failed". Any other result of openInstaller than "opened" becomes
            // "confirm_" plus that result.
            val launched = when {
                confirm != null && current != null ->
                    Kiosk.openInstaller(current, confirm)
                else -> "failed"
            }
            emit(
                if (launched == "opened") "confirm" else "failed",
                if (launched == "opened") emptyMap()
                else mapOf("reason" to "confirm_$launched"),
            )
            return
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            emit("installed")
            return
        }
        // Status codes not listed here, including any added in newer Android versions, map to
        // "failed".
        val reason = when (status) {
            PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible"
            PackageInstaller.STATUS_FAILURE_ABORTED -> "aborted"
            PackageInstaller.STATUS_FAILURE_INVALID -> "invalid"
            PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict"
            PackageInstaller.STATUS_FAILURE_STORAGE -> "storage"
            else -> "failed"
        }
        // Status codes only, never system messages.
        Log.w(TAG, "the installer refused the update: $reason ($status)")
        emit("failed", mapOf("reason" to reason))
    }
}
