package uk.co.dorvifen.fabricmobile.devapp.services.downloading

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrefen.imcreader.util.FileHelper
import com.alrefen.imcreader.util.SystemUtilities
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord
import uk.co.dorvifen.fabricmobile.devapp.data.models.DownloadRecord.DownloadRecordStatus
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue.DownloadStatus
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.ArchiveIssueDeleter

/**
 * The app's download engine. A cover's button asks it (local broadcasts with `issueId`) to
 * download, cancel or retry an issue; the storefront asks it to update one. Each request is a
 * batch of download records in the store; one package is fetched at a time, the others wait
 * QUEUED. A package (the issue's `legacyUrl`, a zip) is fetched with progress
 * (`issueDownloadProgressed`, total and remaining bytes), unpacked into the issue's folder and the
 * issue marked DOWNLOADED; every change of status is stored, then `issueModified` is sent.
 * An issue that is neither owned nor free is never downloaded.
 */
class IssueDownloadManager private constructor(private val context: Context) {

    companion object {
        val TAG = "Fabric." + IssueDownloadManager::class.java.simpleName

        /** The local broadcasts that the engine acts on (updates come through updateIssue). */
        val RECEIVED_ACTIONS = listOf(
            "downloadIssue", "retryDownloadIssue", "cancelIssueDownload",
            "retryIssueUpdate", "cancelIssueUpdate", "issueHasBeenArchived",
        )

        private var instance: IssueDownloadManager? = null

        /** The engine of the app that the context belongs to, started on first use. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): IssueDownloadManager {
            val app = context.applicationContext
            // Only the application context is kept. The engine is replaced when a context of
            // another application object asks for it.
            return instance?.takeIf { it.context === app } ?: IssueDownloadManager(app).also { instance = it }
        }

        @JvmStatic
        fun getHumanReadableFileSize(size: Long): String = SystemUtilities.getHumanReadableFileSize(size)

        /**
         * The folder that an issue is unpacked into: the reader's download folder for the issue's
         * reader id (its legacy id, as StorefrontActivity.openIssue hands it to the reader).
         */
        fun getIssueFolder(issue: Issue): File {
            FileHelper.createDownloadDirectory(false)
            // A numeric legacy id is used as it is, so "42" gives 42. Without one, the id's hash
            // is used.
            val readerId = issue.legacyIssueId?.toLongOrNull() ?: issue.id.hashCode().toLong()
            return File(FileHelper.getDownloadDirectory(readerId.toString(), false))
        }
    }

    /** Thrown in the transfer when the user has cancelled it. */
    private class CancelledException : IOException("cancelled")

    private val databaseService = RealmDatabaseService()
    private val executor = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient()
    private var lastBatch = 0L

    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var cancelledRecordId: String? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { onAction(it) }
        }
    }

    init {
        val filter = IntentFilter()
        RECEIVED_ACTIONS.forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    private fun onAction(intent: Intent) {
        // Requests without an issueId are ignored.
        val issueId = intent.getStringExtra("issueId") ?: return
        when (intent.action) {
            "downloadIssue", "retryDownloadIssue" -> queue(issueId, false)
            "retryIssueUpdate" -> queue(issueId, true)
            "cancelIssueDownload", "cancelIssueUpdate" -> cancel(issueId)
            "issueHasBeenArchived" -> archive(issueId)
        }
    }

    /** Downloads the issue's new package over the one it holds. */
    fun updateIssue(issueId: String) = queue(issueId, true)

    private fun controller() = DatabaseController(databaseService)

    /** Stores the issue's new status (and other changes) and has its cover redrawn. */
    @Synchronized
    private fun setStatus(issueId: String, status: DownloadStatus, change: (Issue) -> Unit = {}) {
        // Unknown issues are ignored, and nothing is broadcast for them.
        val issue = controller().getIssue(issueId) ?: return
        issue.downloadStatus = status
        change(issue)
        controller().updateIssue(issue)
        broadcast(Intent("issueModified").putExtra("issueId", issueId))
    }

    private fun broadcast(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun remainingRecords(issueId: String) = controller().getDownloadRecordsForContentObject(
        issueId, listOf(DownloadRecordStatus.QUEUED.name, DownloadRecordStatus.DOWNLOADING.name)).orEmpty()

    @Synchronized
    private fun queue(issueId: String, update: Boolean) {
        val issue = controller().getIssue(issueId) ?: return
        val url = issue.legacyUrl
        if (!issue.owned && !issue.free) {
            Log.w(TAG, "Issue $issueId is neither owned nor free: not downloaded")
            return
        }
        // One batch per issue: a request is dropped while a record is still queued or downloading.
        if (url == null || remainingRecords(issueId).isNotEmpty()) {
            Log.w(TAG, "Issue $issueId has no package to download, or is downloading already")
            return
        }
        // Batch numbers only ever grow, even for two requests in the same millisecond or after the
        // clock goes back. With lastBatch 1000 and the clock at 1000, the batch is 1001, so the
        // record id "$issueId-1001" stays unique.
        val batch = maxOf(lastBatch + 1, System.currentTimeMillis())
        lastBatch = batch
        controller().addDownloadRecord(DownloadRecord("$issueId-$batch", issueId, url, batch, batch, DownloadRecordStatus.QUEUED))
        setStatus(issueId, if (update) DownloadStatus.QUEUED_UPDATE else DownloadStatus.QUEUED)
        // The executor has one thread, so packages are fetched one at a time in the order they
        // were queued.
        executor.execute { downloadNext() }
    }

    /** Cancels the issue's queued or running download; an update keeps the issue it had. */
    @Synchronized
    private fun cancel(issueId: String) {
        val issue = controller().getIssue(issueId) ?: return
        // This is read before any status changes, because the branches below overwrite the status
        // it depends on.
        val update = issue.downloadStatus in listOf(DownloadStatus.QUEUED_UPDATE, DownloadStatus.DOWNLOADING_UPDATE)
        for (record in remainingRecords(issueId)) {
            // A queued record is cancelled here at once. A running one is marked CANCELLING, and
            // its call is stopped so the engine thread finishes it.
            if (record.status == DownloadRecordStatus.QUEUED) {
                record.status = DownloadRecordStatus.CANCELLED
                controller().updateDownloadRecord(record)
                setStatus(issueId, if (update) DownloadStatus.UPDATE_NEEDED else DownloadStatus.CANCELLED)
            } else {
                setStatus(issueId, if (update) DownloadStatus.CANCELLING_UPDATE else DownloadStatus.CANCELLING)
                cancelledRecordId = record.id
                activeCall?.cancel()
            }
        }
    }

    /** Deletes an archived issue's files; the issue is then not downloaded (and its rows redrawn). */
    private fun archive(issueId: String) {
        val issue = controller().getIssue(issueId) ?: return
        // The deleter takes the paths before the issue's fields are cleared below.
        val deleter = ArchiveIssueDeleter(issue.legacyManifestFile, issue.legacyRootDirectory)
        controller().deleteLegacyIssue(issueId)
        setStatus(issueId, DownloadStatus.NOT_DOWNLOADED) {
            it.legacyManifestFile = null
            it.legacyRootDirectory = null
        }
        // Deleting the files runs off the caller's thread.
        thread { deleter() }
    }

    /** Runs on the engine's thread: fetches and unpacks the next queued package. */
    private fun downloadNext() {
        val record = controller().getNextBatchOfQueuedDownloads().firstOrNull() ?: return
        val issue = controller().getIssue(record.contentObjectId) ?: return
        // Only queue sets QUEUED_UPDATE, so this tells an update from a first download.
        val update = issue.downloadStatus == DownloadStatus.QUEUED_UPDATE
        val packageFile = File(context.cacheDir, "${record.id}.zip")
        // The record and the issue switch to downloading under the lock, so a cancel sees either
        // both queued or both downloading.
        synchronized(this) {
            record.status = DownloadRecordStatus.DOWNLOADING
            controller().updateDownloadRecord(record)
            setStatus(issue.id, if (update) DownloadStatus.DOWNLOADING_UPDATE else DownloadStatus.DOWNLOADING)
        }
        try {
            fetch(record, packageFile)
            setStatus(issue.id, if (update) DownloadStatus.UNZIPPING_UPDATE else DownloadStatus.UNZIPPING)
            val folder = getIssueFolder(issue)
            // The package is unpacked beside the issue's folder and only then swapped in. If the
            // unpack fails, the old folder is left untouched.
            val unpacked = File(folder.path + ".new")
            unpack(packageFile, unpacked)
            folder.deleteRecursively()
            if (!unpacked.renameTo(folder)) throw IOException("Cannot move the issue into $folder")
            finish(record, DownloadRecordStatus.DOWNLOADED, issue.id, DownloadStatus.DOWNLOADED) {
                it.legacyRootDirectory = folder
                // The manifest is the first .json file at the top of the folder, or null if there
                // is none.
                it.legacyManifestFile = folder.listFiles()?.firstOrNull { file -> file.name.endsWith(".json") }
            }
        } catch (e: IOException) {
            // Only a cancel sets cancelledRecordId for this record. Any other IOException counts
            // as a failure.
            if (cancelledRecordId == record.id) {
                Log.i(TAG, "Download of ${issue.id} cancelled")
                finish(record, DownloadRecordStatus.CANCELLED, issue.id, if (update) DownloadStatus.UPDATE_NEEDED else DownloadStatus.CANCELLED)
                broadcast(Intent("activeDownloadCancelled").putExtra("issueId", issue.id))
            } else {
                Log.e(TAG, "Download of ${issue.id} failed: $e")
                finish(record, DownloadRecordStatus.FAILED, issue.id, if (update) DownloadStatus.FAILED_UPDATE else DownloadStatus.FAILED)
            }
        } finally {
            // The cached package is removed whether the download succeeded, failed or was
            // cancelled.
            packageFile.delete()
        }
    }

    @Synchronized
    private fun finish(record: DownloadRecord, recordStatus: DownloadRecordStatus, issueId: String, status: DownloadStatus, change: (Issue) -> Unit = {}) {
        // Clearing these leaves no cancel state behind for the next record.
        activeCall = null
        cancelledRecordId = null
        record.status = recordStatus
        controller().updateDownloadRecord(record)
        setStatus(issueId, status, change)
    }

    /** Fetches the record's package into the file, reporting progress as it goes; cancel stops the call. */
    private fun fetch(record: DownloadRecord, file: File) {
        val call = client.newCall(Request.Builder().url(record.url).build())
        activeCall = call
        // A cancel that came before activeCall was set found no call to stop. This check catches
        // it before any bytes are fetched.
        if (cancelledRecordId == record.id) throw CancelledException()
        call.execute().use { response ->
            if (response.code != 200) throw IOException("HTTP ${response.code} for ${record.url}")
            val body = response.body!!
            // An unknown (-1) or zero length becomes a total of 1, so remaining reports 0 once any
            // bytes have arrived.
            val total = body.contentLength().toInt().coerceAtLeast(1)
            var done = 0
            val progress = Intent("issueDownloadProgressed").putExtra("issueId", record.contentObjectId).putExtra("total", total)
            file.outputStream().use { output ->
                val input = body.byteStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    // Each broadcast copies the prepared intent, so it carries only its own
                    // remaining count.
                    broadcast(Intent(progress).putExtra("remaining", (total - done).coerceAtLeast(0)))
                }
            }
        }
        // A cancel that arrives after the last bytes were read must still stop the package from
        // being unpacked.
        if (cancelledRecordId == record.id) throw CancelledException()
    }

    private fun unpack(zip: File, folder: File) {
        // This clears a ".new" folder left by an earlier failed unpack.
        folder.deleteRecursively()
        folder.mkdirs()
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val target = File(folder, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}
