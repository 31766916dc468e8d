/*
 * Exercises self-update end to end. A local TLS server answers for the update host on the loopback
 * HTTPS port, and JS downloads and checks the archive. installUpdate then commits a
 * PackageInstaller session whose results reach JS through UpdateStatusReceiver as onUpdateProgress
 * events. The download half checks the progress events and each refusal reason in turn, and the
 * install half checks that the session belongs to this app and how installer statuses map to
 * stages.
 */
package app.bratavik.kiosk

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import app.bratavik.js
import app.bratavik.launch
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Self-update from JS, the file served over HTTPS as files.tillmaker.example by the test. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun sha(b: ByteArray) = UpdateCore.hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** Serves [apk] at /apk/yeya-2.apk on 127.0.0.1:443 under a certificate for the name, trusted by this JVM's HTTPS. */
    private fun <T> updateServer(apk: ByteArray, body: () -> T): T {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.genKeyPair()
        // The certificate is valid from 86 400 000 ms (one day) ago, so it is already in force
        // when the request is made.
        val cert = LocalCert.selfSigned(keys, "files.tillmaker.example", Date(System.currentTimeMillis() - 86_400_000))
        // A trust store that holds only this one certificate.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("t", cert) }) }
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        // Binds to port 443 on the loopback address, with reuseAddress set so that a run soon
        // after another can bind again.
        val socket = LocalCert.serverContext("t", keys.private, arrayOf(cert)).serverSocketFactory.createServerSocket()
            .apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 443)) }
        return try {
            // Only a GET for the update path gets the archive; any other request is answered with
            // null.
            serve(socket) { if (it.firstOrNull()?.startsWith("GET /apk/yeya-2.apk ") == true) apk else null }.use { body() }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
        }
    }

    @Test fun downloadsAndChecksTheUpdateThenHandsItToPackageInstaller() {
        launch()
        val cap = js("updateCapability") as Map<*, *>
        assertEquals(true, cap["permissionDeclared"])
        assertEquals(true, cap["silentSelfUpdate"])

        // The app's own build resources archive stands in as the update file; it carries no
        // signature.
        val apk = File("target/aapt/resources.ap_").readBytes() // this app's own manifest and resources, unsigned
        val url = "https://files.tillmaker.example/apk/yeya-2.apk"
        val progress = events("onUpdateProgress")
        updateServer(apk) {
            // Robolectric parses the archive for real; unsigned, it fails the identity check.
            assertEquals(mapOf("ok" to false, "reason" to "archive"), js("downloadUpdate", url, sha(apk), apk.size, 2))
            val total = apk.size.toDouble()
            // The download reports 0 received, then the whole size, then verifying. The sizes come
            // back through JS as Doubles.
            assertEquals(listOf(mapOf("stage" to "downloading", "received" to 0.0, "total" to total),
                mapOf("stage" to "downloading", "received" to total, "total" to total), mapOf("stage" to "verifying")), progress)
            // A wrong expected hash is refused after the download, with reason "sha256".
            assertEquals(mapOf("ok" to false, "reason" to "sha256"), js("downloadUpdate", url, sha(byteArrayOf(1)), apk.size, 2))
        }
        // A different host is refused as "url" outside the server block, so no request is needed.
        assertEquals(mapOf("ok" to false, "reason" to "url"), js("downloadUpdate", "https://files.example/apk/yeya-2.apk", sha(apk), apk.size, 2))

        // Placed under the no-backup files directory, where installUpdate is given the path.
        val file = File(app.noBackupFilesDir, "update/yeya-3.apk").apply { writeBytes(apk) }
        progress.clear()
        assertEquals("committed", js("installUpdate", file.path, sha(apk)))
        assertEquals(app.packageName, app.packageManager.packageInstaller.mySessions.single().appPackageName)
        // Robolectric's installer reports at once, without a status, maybe before "installing" is sent.
        shadowOf(Looper.getMainLooper()).idle()
        // The two events can arrive in either order, so both lists are sorted before they are
        // compared.
        assertEquals(listOf(mapOf("stage" to "failed", "reason" to "failed"), mapOf("stage" to "installing")),
            progress.sortedBy { it.toString() })
        progress.clear()
        // Two statuses are sent straight to the receiver: success becomes "installed" and a
        // conflict becomes "failed" with the reason "conflict".
        for (status in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_CONFLICT)) {
            app.sendBroadcast(Intent(app, UpdateStatusReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("stage" to "installed"), mapOf("stage" to "failed", "reason" to "conflict")), progress)
    }
}
