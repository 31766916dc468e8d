/*
 * Bridges native kiosk helpers to JavaScript through Expo's module DSL, under the JS name
 * YeyaKiosk. On creation it hands each native source a listener built around this module so native
 * activity reaches JS as events, and on destruction it unregisters them and stops the scanner and
 * check-in. Calls that need the foreground Activity run on the main queue and usually resolve with
 * a fresh status read taken after the action. Most bodies read the context property, so they fail
 * when the React context is gone.
 */
package app.bratavik.kiosk

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class YeyaKioskModule : Module() {

    /**
     * Re-read on every access rather than cached, so each call sees the current React context and
     * throws ReactContextLost instead of acting on a null one.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("YeyaKiosk")

        // Expo only delivers events named in this list.
        Events("onTillRequest", "onNetworkChange", "onUpdateProgress", "onUninstallProgress", "onBarcodeScan")

        // Forward each native source to its JS event.
        OnCreate {
            // The module itself is passed as the registration key, and the same instance is passed
            // to unlisten in OnDestroy.
            LocalServer.listen(this@YeyaKioskModule, TillRequestListener(this@YeyaKioskModule))
            NetworkInfo.listen(this@YeyaKioskModule, NetworkChangeListener(this@YeyaKioskModule))
            // Watching starts here only if a context already exists; getNetworkInfo arms the
            // watcher again later.
            appContext.reactContext?.let { NetworkInfo.watch(it) }
            // AppUpdate and Uninstall take no owner here and unlisten without one, unlike the
            // keyed sources around them.
            AppUpdate.listen(UpdateProgressListener(this@YeyaKioskModule))
            Uninstall.listen(UninstallProgressListener(this@YeyaKioskModule))
            ScannerBroadcast.listen(this@YeyaKioskModule, BarcodeScanListener(this@YeyaKioskModule))
        }

        // The flag is true only while JS has at least one subscriber to onUninstallProgress.
        OnStartObserving("onUninstallProgress") { Uninstall.jsWatching = true }
        OnStopObserving("onUninstallProgress") { Uninstall.jsWatching = false }

        // Teardown uses the nullable reactContext, not the throwing context property, so a lost
        // context does not abort the remaining unregistrations.
        OnDestroy {
            LocalServer.unlisten(this@YeyaKioskModule)
            NetworkInfo.unlisten(this@YeyaKioskModule)
            AppUpdate.unlisten()
            Uninstall.unlisten()
            ScannerBroadcast.unlisten(this@YeyaKioskModule)
            appContext.reactContext?.let { ScannerBroadcast.stop(it) }
            // Passes false as a second argument, while checkInStop calls CheckIn.stop with the
            // context alone.
            CheckIn.stop(appContext.reactContext, false)
        }

        // Packages allowed in the lock task: our own plus the Viva payment apps.
        Constants(
            "lockTaskAllowlist" to listOfNotNull(
                appContext.reactContext?.packageName,
                "com.vivawallet.spoc.payapp",
                "com.vivawallet.spoc.payapp.demo",
            ),
            "saleWatchLocalCancel" to true,
            "saleWatchBringsBack" to true,
            "vivaNoAnimation" to true,
        )

        // ── lock state ──
        AsyncFunction("isDeviceOwner") {
            LockTask.isDeviceOwner(context)
        }
        AsyncFunction("getLockStatus") {
            Kiosk.status(context)
        }
        AsyncFunction("setKioskWanted") { enabled: Boolean, promise: Promise ->
            Kiosk.setWanted(context, appContext.currentActivity, enabled)
            // The status is read after setWanted returns, so it reflects the new wish.
            promise.resolve(Kiosk.status(context))
        }.runOnQueue(Queues.MAIN)

        // ── unlock / relock ──
        // Needs the foreground Activity. Duration in minutes, clamped to 1–120.
        AsyncFunction("unlockKiosk") { minutes: Int, promise: Promise ->
            val ms = minutes.coerceIn(1, 120) * 60_000L
            // Without a foreground Activity the unlock is skipped but the promise still resolves
            // with the current status. Example: 0 minutes becomes 1, giving 60,000 ms; 500 becomes
            // 120, giving 7,200,000 ms.
            appContext.currentActivity?.let { Kiosk.unlock(it, ms) }
            promise.resolve(Kiosk.status(context))
        }.runOnQueue(Queues.MAIN)
        // Passes the Activity even when it is null, leaving that case to Kiosk.release.
        AsyncFunction("releaseKiosk") { promise: Promise ->
            Kiosk.release(context, appContext.currentActivity)
            promise.resolve(Kiosk.status(context))
        }.runOnQueue(Queues.MAIN)
        // Resolves with whatever Restart.restart returns.
        AsyncFunction("restartApp") { promise: Promise ->
            promise.resolve(Restart.restart(context, appContext.currentActivity))
        }.runOnQueue(Queues.MAIN)
        // Same pattern as unlockKiosk: no Activity means no lock, yet a status is still returned.
        AsyncFunction("lockKioskNow") { promise: Promise ->
            appContext.currentActivity?.let { Kiosk.lockNow(it) }
            promise.resolve(Kiosk.status(context))
        }.runOnQueue(Queues.MAIN)

        // ── screen policy ──
        Function("expectLeave") { ms: Int -> Kiosk.expectLeave(ms.toLong()) }

        // Turning management off also asks Kiosk to re-home soon; the screen status is then read
        // after both steps.
        AsyncFunction("setScreenPolicy") { enabled: Boolean, managed: Boolean, promise: Promise ->
            Screen.set(context, appContext.currentActivity, enabled, managed)
            if (!managed) {
                Kiosk.rehomeSoon()
            }
            promise.resolve(Screen.status(context))
        }.runOnQueue(Queues.MAIN)
        AsyncFunction("getScreenStatus") { Screen.status(context) }
        // Runs off the main queue; the promise settles only when CheckIn invokes the callback,
        // with the value it supplies.
        AsyncFunction("checkInWait") { ceilingMs: Int, promise: Promise ->
            CheckIn.wait(context, ceilingMs.toLong()) { promise.resolve(it) }
        }
        // Synchronous; the Int id from JS goes straight to CheckIn.done.
        Function("checkInDone") { id: Int -> CheckIn.done(id) }
        Function("checkInStop") { CheckIn.stop(appContext.reactContext) }
        // Resolves with null once CheckIn signals the delay is over, whatever the outcome.
        AsyncFunction("darkDelay") { ceilingMs: Int, holdCpu: Boolean, promise: Promise ->
            CheckIn.delay(context, ceilingMs.toLong(), holdCpu) {
                promise.resolve(null)
            }
        }

        // Resolves "failed" when there is no foreground Activity.
        AsyncFunction("openWifiPanel") { durationMs: Int, promise: Promise ->
            val activity = appContext.currentActivity
            // Otherwise resolves with the value Kiosk.openWifiPanel returns, with the duration
            // widened to Long.
            promise.resolve(
                if (activity == null) "failed"
                else Kiosk.openWifiPanel(activity, durationMs.toLong())
            )
        }.runOnQueue(Queues.MAIN)

        // Arms the push watcher and returns the current reading.
        AsyncFunction("getNetworkInfo") {
            // Arming before reading means the push watcher is running by the time JS has its first
            // reading.
            NetworkInfo.watch(context)
            NetworkInfo.read(context)
        }

        AsyncFunction("openAndroid") { launcher: Boolean, promise: Promise ->
            promise.resolve(Kiosk.openAndroid(context, appContext.currentActivity, launcher))
        }.runOnQueue(Queues.MAIN)

        // Resolves false when there is no foreground Activity.
        AsyncFunction("requestHomeApp") { promise: Promise ->
            val activity = appContext.currentActivity
            // Otherwise resolves with whatever Kiosk.requestHomeApp returns.
            promise.resolve(if (activity == null) false else Kiosk.requestHomeApp(activity))
        }.runOnQueue(Queues.MAIN)

        // ── sale / refund watch ──
        // Poll interval clamped to 1–30 s, stuck cap to 10 s–15 min.
        Function("startSaleWatch") { url: String, headers: Map<String, String>, abortUri: String, intervalMs: Int, stuckCapMs: Int ->
            SaleWatch.start(context, url, headers, abortUri, intervalMs.coerceIn(1000, 30000).toLong(), stuckCapMs.coerceIn(10000, 900000).toLong())
        }
        // A refund watch also starts through SaleWatch.start, so this one call ends a sale or a
        // refund watch alike. Example for both starts: intervalMs 500 becomes 1000 and stuckCapMs
        // 3,600,000 becomes 900,000.
        Function("stopSaleWatch") { SaleWatch.stop() }
        // Same watch as a sale, started without an abort URI.
        Function("startRefundWatch") { url: String, headers: Map<String, String>, intervalMs: Int, stuckCapMs: Int ->
            SaleWatch.start(context, url, headers, "", intervalMs.coerceIn(1000, 30000).toLong(), stuckCapMs.coerceIn(10000, 900000).toLong())
        }

        // ── app update ──
        AsyncFunction("updateCapability") { AppUpdate.capability(context) }

        // Length and version code arrive as JS Ints and are widened to Long; the promise settles
        // when the download callback delivers its result.
        AsyncFunction("downloadUpdate") { url: String, expectedSha256: String, expectedLength: Int, versionCode: Int, promise: Promise ->
            AppUpdate.download(context, url, expectedSha256, expectedLength.toLong(), versionCode.toLong()) { result ->
                promise.resolve(result)
            }
        }
        // Returns the install result directly, without a callback.
        AsyncFunction("installUpdate") { path: String, sha256: String -> AppUpdate.install(context, path, sha256) }

        // ── third-party app open ──
        // Resolves "failed" when there is no foreground Activity.
        AsyncFunction("openSunmiApp") { kind: String, promise: Promise ->
            val activity = appContext.currentActivity
            // Otherwise resolves with the value Kiosk.openApp returns for the given kind.
            promise.resolve(if (activity == null) "failed" else Kiosk.openApp(activity, kind))
        }.runOnQueue(Queues.MAIN)

        // ── self-uninstall ──
        AsyncFunction("uninstallCapability") { Uninstall.capability(context) }
        // Main queue because the current Activity, possibly null, is handed to Uninstall.prepare.
        AsyncFunction("prepareUninstall") { promise: Promise ->
            promise.resolve(Uninstall.prepare(context, appContext.currentActivity))
        }.runOnQueue(Queues.MAIN)
        // The promise stays pending until Uninstall.start reports a result through its callback.
        AsyncFunction("uninstallSelf") { promise: Promise ->
            Uninstall.start(context) { result ->
                promise.resolve(result)
            }
        }.runOnQueue(Queues.MAIN)
        // Status is read after restore so JS sees the lock state left behind.
        AsyncFunction("restoreAfterUninstall") { promise: Promise ->
            Uninstall.restore(appContext.currentActivity)
            promise.resolve(Kiosk.status(context))
        }.runOnQueue(Queues.MAIN)

        // ── on-device PIN check ──
        AsyncFunction("scrypt") { password: String, salt: String, n: Int, r: Int, p: Int, keyLength: Int, promise: Promise ->
            Scrypt.derive(password, salt, n, r, p, keyLength) { promise.resolve(it) }
        }

        // Resolves with the value SunmiSerial.read returns.
        AsyncFunction("getSerialNumber") { SunmiSerial.read(context) }

        // ── scanner broadcast ──
        AsyncFunction("startScanBroadcast") { packages: List<String>, actions: List<String> ->
            ScannerBroadcast.start(context, packages, actions)
        }
        // Stops through the throwing context, unlike OnDestroy which skips the call when the
        // context is missing.
        AsyncFunction("stopScanBroadcast") { ScannerBroadcast.stop(context) }
        // Only packages are passed, no actions, unlike startScanBroadcast.
        AsyncFunction("diagnoseScanBroadcast") { packages: List<String> ->
            ScannerBroadcast.diagnose(context, packages)
        }

        // ── device info ──
        AsyncFunction("getPackageVersion") { pkg: String ->
            DeviceInfo.packageVersion(context, pkg)
        }
        // Same lookup as getPackageVersion, keyed on this app's own package name.
        AsyncFunction("getOwnVersion") {
            DeviceInfo.packageVersion(context, context.packageName)
        }
        AsyncFunction("getBatteryStatus") {
            // Resolves with the value DeviceInfo.battery returns.
            DeviceInfo.battery(context)
        }
        // Does not touch the context property, so it still answers after the React context is
        // lost.
        AsyncFunction("getHardware") {
            DeviceInfo.hardware()
        }

        // ── Viva POS intents ──
        AsyncFunction("resolveVivaIntent") { uri: String ->
            VivaIntent.resolve(context, uri)
        }
        // Starts from the foreground Activity when there is one.
        AsyncFunction("startPackage") { pkg: String ->
            VivaIntent.startPackage(appContext.currentActivity ?: context, pkg)
        }
        // Rejects the promise instead of letting the failure escape.
        AsyncFunction("openVivaIntent") { uri: String, promise: Promise ->
            try {
                // The possibly null Activity is passed together with the context, leaving it to
                // openNoAnimation which one to launch from.
                VivaIntent.openNoAnimation(appContext.currentActivity, context, uri)
                // Resolves true only if openNoAnimation returned without throwing.
                promise.resolve(true)
            } catch (e: Throwable) {
                // Rejects with a fixed error code, using the exception message or a default text
                // when the message is null.
                promise.reject("ERR_VIVA_OPEN", e.message ?: "Could not open URL", null)
            }
        }.runOnQueue(Queues.MAIN)

        // ── local POS server ──
        AsyncFunction("startLocalServer") { opts: LocalServerOptions ->
            LocalServer.start(
                context,
                opts.apiBaseUrl,
                opts.deviceId,
                opts.label,
                opts.appVersion,
            )
        }
        // Resolves with the value LocalServer.stop returns.
        AsyncFunction("stopLocalServer") { LocalServer.stop(context) }
        // Resolves with the value LocalServer.status returns.
        AsyncFunction("localServerStatus") { LocalServer.status(context) }
        // Synchronous notification that a request id has changed.
        Function("localRequestChanged") { requestId: String -> LocalServer.requestChanged(requestId) }
        // Resolves with the value LocalServer.hostCsr returns for the given host.
        AsyncFunction("localTlsCsr") { host: String -> LocalServer.hostCsr(context, host) }
        // Installs the PEM text for the given host and resolves with the value installHost
        // returns.
        AsyncFunction("localTlsInstall") { host: String, pem: String ->
            LocalServer.installHost(context, host, pem)
        }
        // Empty strings are passed on as null.
        AsyncFunction("localHostCheck") { host: String, dnsIp: String, control: String ->
            LocalServer.checkHost(
                context,
                host,
                dnsIp.ifEmpty { null },
                control.ifEmpty { null },
            )
        }
    }
}
