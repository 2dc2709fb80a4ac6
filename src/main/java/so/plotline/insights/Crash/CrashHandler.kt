/*
 * Records fatal uncaught exceptions as JSON files and uploads them when uploadPendingCrashes is
 * called. install keeps the application context, remembers the prior default handler and registers
 * this object. uncaughtException then writes a marker and a crash file holding the stack trace,
 * breadcrumbs and device data, and chains to the prior handler or exits. Uploading runs on a
 * background thread: for each file it requests an upload URL and key, sends the bytes, then
 * submits a summary payload, deleting the file only once that is confirmed. Stored crash files are
 * trimmed to the ten most recently modified.
 */
package so.plotline.insights.Crash

import android.app.Application
import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.system.exitProcess

import org.json.JSONException
import org.json.JSONObject

import so.plotline.insights.Database.KeyValueStore
import so.plotline.insights.Helpers.DebugHelper
import so.plotline.insights.Network.APIHelper
import so.plotline.insights.Plotline

object CrashHandler : Thread.UncaughtExceptionHandler {

    private const val TAG = "PlotlineCrashHandler"
    private const val CRASH_DIR_NAME = "plotline_crashes"
    private const val CRASH_MARKER_FILE = "crash_marker"
    private const val MAX_CRASH_FILES = 10

    /**
     * Set only by install before the handler is registered; getCrashDir reads it, so
     * crash-directory access must wait until installed is true.
     */
    private lateinit var context: Application
    private var previousHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * isHandling lets only the first crashing thread record a report, and handlingComplete
     * releases threads waiting on that recording; both are one-shot, as nothing resets the flag
     * and the latch counts down from one.
     */
    private val isHandling = AtomicBoolean(false)
    private val handlingComplete = CountDownLatch(1)

    /**
     * Volatile so BreadcrumbLogger and the upload path see the flag set by install without taking
     * this object's lock.
     */
    @Volatile
    var installed = false
        private set

    @JvmStatic
    @Synchronized
    fun install(context: Context) {
        if (installed) {
            DebugHelper.log("$TAG: Already installed, skipping")
            return
        }

        // If the application context is not an Application, install returns silently and installed
        // stays false, which also disables breadcrumbs and uploads.
        this.context = context.applicationContext as? Application ?: return
        // Captured before replacing it so crashes still reach whatever handler was registered
        // before.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Created at install so writing during a crash does not depend on creating it then; mkdirs
        // simply returns false if it already exists.
        getCrashDir().mkdirs()

        Thread.setDefaultUncaughtExceptionHandler(this)
        installed = true

        DebugHelper.log("$TAG: Installed")
    }

    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun uploadPendingCrashes(context: Context) {
        if (!installed) return

        removeCrashMarker()

        // File reads and network calls run on a new thread so the caller is not blocked;
        // exceptions inside are logged, never thrown to the caller.
        Thread {
            try {
                // Only .json names count as reports, which leaves out the marker file.
                val crashFiles = getCrashDir().listFiles { _, name ->
                    name.endsWith(".json")
                }

                if (crashFiles.isNullOrEmpty()) {
                    DebugHelper.log("$TAG: No pending crashes")
                    return@Thread
                }

                // Files are kept, not deleted, when Plotline is not initialized, so a later call
                // can still send them.
                if (!Plotline.getInstance().initialized) {
                    DebugHelper.log("$TAG: Plotline not initialized, skipping upload")
                    return@Thread
                }

                val deviceId = Plotline.getInstance().identityManager.deviceId
                val userId = Plotline.getInstance().identityManager.userId

                DebugHelper.log("$TAG: Uploading ${crashFiles.size} crashes")

                for (file in crashFiles) {
                    uploadCrashFile(context, file, deviceId, userId)
                }
            } catch (e: Exception) {
                DebugHelper.log("$TAG: Upload failed - ${e.message}")
            }
        }.start()
    }

    private fun getCrashDir(): File = File(context.filesDir, CRASH_DIR_NAME)

    private fun chainToPreviousHandler(t: Thread, e: Throwable) {
        // exitProcess runs only when no previous handler was stored: the handler call returns
        // Unit, never null, so the Elvis branch is not taken after it.
        previousHandler?.uncaughtException(t, e) ?: run {
            exitProcess(1)
        }
    }

    private fun createCrashMarker() {
        try {
            File(getCrashDir(), CRASH_MARKER_FILE).createNewFile()
        } catch (_: Exception) {
            // ignore
        }
    }

    private fun removeCrashMarker() {
        try {
            File(getCrashDir(), CRASH_MARKER_FILE).delete()
        } catch (_: Exception) {
            // ignore
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun writeCrashToFile(t: Thread, e: Throwable) {
        // A random UUID both names the file and becomes crash_id, so repeated crashes do not
        // overwrite each other.
        val crashId = UUID.randomUUID().toString()
        val crashFile = File(getCrashDir(), "$crashId.json")

        try {
            val json = JSONObject()
            json.put("crash_id", crashId)
            json.put("timestamp", System.currentTimeMillis())
            json.put("exception_type", e.javaClass.name)
            json.put("message", e.message ?: "")

            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            json.put("stacktrace", sw.toString())

            json.put("thread_name", t.name)
            json.put("is_fatal", true)
            json.put("breadcrumbs", BreadcrumbLogger.getBreadcrumbsJson())

            val device = JSONObject()
            device.put("os", "android")
            device.put("os_version", Build.VERSION.RELEASE)
            device.put("sdk_int", Build.VERSION.SDK_INT)
            device.put("device_model", android.os.Build.MODEL)
            device.put("manufacturer", android.os.Build.MANUFACTURER)
            device.put("brand", android.os.Build.BRAND)
            device.put("app_version", KeyValueStore.getString(context, "appVersion", "unknown"))
            json.put("device", device)

            FileOutputStream(crashFile).use { fos ->
                fos.write(json.toString().toByteArray())
                fos.fd.sync() // Critical - ensures data hits disk before process dies
            }

            DebugHelper.log("$TAG: Wrote crash file $crashId")
            // Trimming runs after the write, so the new file counts toward the cap of ten.
            cleanupOldCrashFiles()
        } catch (e2: Exception) {
            DebugHelper.log("$TAG: Failed to write crash - ${e2.message}")
        }
    }

    private fun cleanupOldCrashFiles() {
        try {
            val files = getCrashDir().listFiles { _, name ->
                name.endsWith(".json")
            } ?: return

            if (files.size <= MAX_CRASH_FILES) return

            // Sorted oldest-modified first: with 13 files, toDelete is 3 and the three earliest
            // are removed, keeping the 10 newest.
            val sorted = files.sortedWith(LastModifiedComparator())
            val toDelete = sorted.size - MAX_CRASH_FILES
            for (i in 0 until toDelete) {
                sorted[i].delete()
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun uploadCrashFile(context: Context, file: File, deviceId: String, userId: String) {
        try {
            val content = file.readText()
            // An empty file holds no report, so it is deleted instead of parsed.
            if (content.isEmpty()) {
                file.delete()
                return
            }

            val crash = JSONObject(content)

            // The file written during the crash carries no device_id or user_ref_id, so identity
            // is filled in from the current session here; existing non-empty values are kept.
            if (!crash.has("device_id") || crash.optString("device_id").isEmpty()) {
                crash.put("device_id", deviceId)
            }
            if (!crash.has("user_ref_id") || crash.optString("user_ref_id").isEmpty()) {
                crash.put("user_ref_id", userId)
            }

            val device = crash.optJSONObject("device")
            // Device fields are lifted to the top level for the summary payload; when no device
            // object exists they are absent and the payload sends empty strings, with platform
            // defaulting to android.
            device?.let { deviceData ->
                crash.put("app_version", deviceData.optString("app_version", "unknown"))
                crash.put("os_version", deviceData.optString("os_version", "unknown"))
                crash.put("device_model", deviceData.optString("device_model", "unknown"))
                crash.put("platform", "android")
            }

            // Uses the file's crash_id, creating a new UUID only when the field is missing.
            APIHelper.requestCrashUpload(context, crash.optString("crash_id", UUID.randomUUID().toString())) { presignedUrl, s3Key ->
                if (presignedUrl.isNullOrEmpty() || s3Key.isNullOrEmpty()) {
                    DebugHelper.log("$TAG: Invalid presigned URL")
                    return@requestCrashUpload
                }

                // trace_size comes from these same bytes, so the reported size matches what was
                // sent.
                val crashBytes = crash.toString().toByteArray()
                APIHelper.uploadToS3(presignedUrl, crashBytes, "application/json") { uploaded ->
                    if (!uploaded) {
                        DebugHelper.log("$TAG: S3 upload failed")
                        return@uploadToS3
                    }

                    val payload = JSONObject()
                    payload.put("crash_id", crash.optString("crash_id"))
                    payload.put("s3_key", s3Key)
                    payload.put("timestamp", crash.optLong("timestamp", System.currentTimeMillis()))
                    payload.put("exception_type", crash.optString("exception_type"))
                    payload.put("message", crash.optString("message"))
                    payload.put("is_fatal", crash.optBoolean("is_fatal", true))
                    payload.put("device_id", crash.optString("device_id"))
                    payload.put("user_ref_id", crash.optString("user_ref_id"))
                    payload.put("app_version", crash.optString("app_version"))
                    payload.put("os_version", crash.optString("os_version"))
                    payload.put("device_model", crash.optString("device_model"))
                    payload.put("platform", crash.optString("platform", "android"))
                    // writeCrashToFile never writes session_id, so for its files optString sends
                    // an empty string.
                    payload.put("session_id", crash.optString("session_id"))
                    payload.put("trace_size", crashBytes.size)

                    // The local file is deleted only after confirmation; an invalid URL, a failed
                    // send or a refused confirm leaves it for the next uploadPendingCrashes call.
                    APIHelper.submitPayload(context, payload) { confirmed ->
                        if (confirmed) {
                            file.delete()
                            DebugHelper.log("$TAG: Uploaded ${file.name}")
                        } else {
                            DebugHelper.log("$TAG: Confirm failed for ${file.name}")
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            // Content that is not valid JSON can never upload, so the file is deleted; other
            // exceptions keep it for a retry.
            DebugHelper.log("$TAG: Corrupted file, deleting ${file.name}")
            file.delete()
        } catch (e: Exception) {
            DebugHelper.log("$TAG: Error uploading ${file.name} - ${e.message}")
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only the first thread to crash records a report; any other crashing thread waits up to 3
        // seconds for that recording, then chains without writing its own.
        if (!isHandling.compareAndSet(false, true)) {
            // Already handling - wait for it to complete before letting process die
            try {
                handlingComplete.await(3, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                // ignore
            }
            chainToPreviousHandler(t, e)
            return
        }

        // Catching Throwable keeps recording errors inside the handler, and the finally block
        // ensures the previous handler or exitProcess runs either way.
        try {
            // The marker is created before the report, so it exists even if writing the JSON
            // fails.
            createCrashMarker()
            writeCrashToFile(t, e)
            DebugHelper.log("$TAG: Crash recorded")
        } catch (error: Throwable) {
            DebugHelper.log("$TAG: Error recording crash - ${error.message}")
        } finally {
            // Signal completion BEFORE chaining - other threads waiting can now proceed
            handlingComplete.countDown()
            chainToPreviousHandler(t, e)
        }
    }
}
