/*
 * Checks a release endpoint for a newer build of this app, then downloads the APK and verifies it
 * before handing it to the caller. check() runs fetchRelease, downloadAndVerify and verifyPackage
 * in that order on one background thread. Along the way it replaces a shared JSON status that
 * state() returns as a copy. Each stage throws on any mismatch, so one catch turns every failure
 * into an error status plus an onFailure call. Both onReady and onFailure are posted to the main
 * looper, and close() shuts the worker down.
 */
package com.lanvirio.athlos

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * onReady receives the release together with its verified file; onFailure receives the exception
 * message, or "update-failed" when the message is null.
 */
class UpdateManager(
    private val context: Context,
    private val onReady: (ReadyUpdate) -> Unit,
    private val onFailure: (String) -> Unit
) {
    private companion object {
        const val RELEASE_ENDPOINT = "https://api.example/android/release/latest?channel=stable"
        const val DOWNLOAD_HOST = "cdn.example"

        /**
         * Three dot-separated numbers with an optional suffix after "-" or "+", so "1.2.3-beta.1"
         * matches and "1.2" does not.
         */
        val VERSION_PATTERN = Regex("""^\d+\.\d+\.\d+(?:[-+][0-9A-Za-z.-]+)?$""")
        /**
         * Exactly 64 lowercase hex characters, the length of a SHA-256 hex string; fetchRelease
         * lowercases the hash first, so uppercase hashes from the server still pass.
         */
        val SHA_PATTERN = Regex("""^[a-f0-9]{64}$""")
    }

    data class Release(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val sha256: String,
        val fileSize: Long,
        val releaseNotes: String
    )

    data class ReadyUpdate(val release: Release, val file: File)

    /**
     * A single thread keeps fetch, download and verification of one run strictly sequential.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Blocks a second run while one is in flight; the finally block clears it whatever the
     * outcome.
     */
    @Volatile
    private var checking = false

    @Volatile
    private var state = JSONObject().put("status", "idle")

    /**
     * Re-parsing the serialized state hands callers an independent object, so they cannot alter
     * the status the worker writes.
     */
    fun state(): JSONObject = JSONObject(state.toString())

    fun check() {
        if (checking) return
        checking = true
        state = JSONObject().put("status", "checking")
        executor.execute {
            try {
                val release = fetchRelease()
                // A release with the installed version code or lower counts as current, and the
                // status then reports the installed version name rather than the release's own.
                if (release.versionCode <= BuildConfig.VERSION_CODE) {
                    state = JSONObject().put("status", "up-to-date").put("version", BuildConfig.VERSION_NAME)
                    return@execute
                }
                state = JSONObject().put("status", "downloading").put("version", release.versionName)
                val file = downloadAndVerify(release)
                state = JSONObject().put("status", "downloaded").put("version", release.versionName)
                mainThread { onReady(ReadyUpdate(release, file)) }
            } catch (error: Exception) {
                state = JSONObject().put("status", "error").put("error", error.message ?: "update-failed")
                mainThread { onFailure(error.message ?: "update-failed") }
            } finally {
                checking = false
            }
        }
    }

    /**
     * The authority is the package name with ".files" appended, and getUriForFile needs a provider
     * registered under exactly that authority.
     */
    fun contentUri(file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    fun close() = executor.shutdownNow()

    private fun fetchRelease(): Release {
        val connection = openConnection(RELEASE_ENDPOINT)
        // The body is read before the status is checked, so a stream error on a failing response
        // also ends up in the catch in check().
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        if (connection.responseCode !in 200..299) throw IllegalStateException("Release API ${connection.responseCode}")
        val envelope = JSONObject(body)
        if (envelope.optInt("code") != 200) throw IllegalStateException("Release API rejected request")
        val data = envelope.getJSONObject("data")
        val apkUrl = data.getString("apk_url")
        val sha = data.getString("sha256").lowercase(Locale.ROOT)
        val size = data.getLong("file_size")
        val versionCode = data.getInt("version_code")
        val versionName = data.getString("version_name")
        // Notes come from the "zh" entry of release_notes, or are empty when that object is
        // absent.
        val notes = data.optJSONObject("release_notes")?.optString("zh") ?: ""
        if (!VERSION_PATTERN.matches(versionName) || !SHA_PATTERN.matches(sha)) {
            throw IllegalStateException("Invalid Android release metadata")
        }
        val apkUri = URI(apkUrl)
        // A release is accepted only for HTTPS on the exact download host, under the stable path
        // prefix, with a positive declared size.
        if (apkUri.scheme != "https" || apkUri.host != DOWNLOAD_HOST || !apkUri.path.startsWith("/athlos-android/stable/") || size <= 0L) {
            throw IllegalStateException("Untrusted Android update URL")
        }
        return Release(versionCode, versionName, apkUrl, sha, size, notes)
    }

    private fun downloadAndVerify(release: Release): File {
        val updateDir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Clearing the directory first means only the download in progress is kept.
        updateDir.listFiles()?.forEach { it.delete() }
        // Writing to a ".part" name keeps an incomplete file from ever sitting at the final name.
        val partial = File(updateDir, "ATHLOS-${release.versionName}.apk.part")
        val final = File(updateDir, "ATHLOS-${release.versionName}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        val connection = openConnection(release.apkUrl)
        if (connection.responseCode !in 200..299) throw IllegalStateException("Update download ${connection.responseCode}")
        var total = 0L
        connection.inputStream.use { input ->
            FileOutputStream(partial).buffered().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    total += read
                    // Stops as soon as the stream runs past the declared size instead of reading
                    // it to the end.
                    if (total > release.fileSize) throw IllegalStateException("Update size mismatch")
                }
            }
        }
        val actualSha = digest.digest().toHex()
        // Both checks must pass: with 1000 bytes declared and a stream ending at 900, the size
        // test alone rejects the file even before the hash is compared.
        if (total != release.fileSize || actualSha != release.sha256) {
            partial.delete()
            throw IllegalStateException("Update integrity check failed")
        }
        // If renameTo fails, the code copies the file and deletes the original instead.
        if (!partial.renameTo(final)) {
            partial.copyTo(final, overwrite = true)
            partial.delete()
        }
        // Package checks run only on a file whose hash already matched.
        verifyPackage(final)
        return final
    }

    private fun verifyPackage(apk: File) {
        val archive = packageInfo(apk.absolutePath, archive = true) ?: throw IllegalStateException("Invalid update APK")
        if (archive.packageName != context.packageName) throw IllegalStateException("Update package identity mismatch")
        val installed = packageInfo(context.packageName, archive = false) ?: throw IllegalStateException("Unable to read installed package")
        // The digests are compared as sets, so signer order does not matter, but the sets must be
        // identical.
        if (signerDigests(archive) != signerDigests(installed)) throw IllegalStateException("Update signature mismatch")
    }

    private fun packageInfo(value: String, archive: Boolean): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return if (archive) context.packageManager.getPackageArchiveInfo(value, flags) else context.packageManager.getPackageInfo(value, flags)
    }

    private fun signerDigests(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = info.signingInfo ?: return emptySet()
            // With several signers the current signers are used; otherwise the full certificate
            // history of the single signer is used.
            if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners else signingInfo.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        // A null signer array yields an empty set.
        return signers?.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }?.toSet().orEmpty()
    }

    private fun openConnection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is 15 seconds and the read timeout is 60 seconds.
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, application/vnd.android.package-archive")
            setRequestProperty("User-Agent", "ATHLOS-Android/${BuildConfig.VERSION_NAME}")
            setRequestProperty("Referer", DomainPolicy.HOME_URL)
        }

    /**
     * Runs the action on the main thread no matter which thread calls it.
     */
    private fun mainThread(action: () -> Unit) = Handler(context.mainLooper).post(action)

    /**
     * Each byte becomes two lowercase hex digits; for example, byte -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
