/*
 * Keeps a persisted list of dashcam video downloads and runs them one after another in a single
 * worker coroutine while a service is attached. Public calls change task status under one lock and
 * publish a new immutable list through a StateFlow. The worker takes the first QUEUED task, marks
 * it DOWNLOADING, streams it into a partial file and moves that file into place when the stream
 * ends. Pausing and removal work by changing status and cancelling the active call, which the
 * transfer's pause check then sees. Each change logs status transitions and asks a background loop
 * to save the list to an atomic JSON record.
 */
package com.example.dashcam.download

import android.content.Context
import android.os.Environment
import android.util.AtomicFile
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.network.Rw4Client
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call

/**
 * diagnosticEvent receives a category, an event name and its fields, and does nothing by default.
 */
class DownloadRepository(
    context: Context,
    private val client: Rw4Client,
    private val diagnosticEvent: (String, String, Map<String, Any?>) -> Unit = { _, _, _ -> },
) {
    // With SupervisorJob, a failure in the worker does not cancel the save loop, and a failure in
    // the save loop does not cancel the worker.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards every read-modify-write of mutableTasks and all the mutable fields below, which are
    // shared by callers, the worker and transfer callbacks.
    private val lock = Any()
    // Falls back to a Movies folder in internal storage when the external files directory is
    // unavailable.
    private val directory = File(
        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            ?: File(context.filesDir, "Movies"),
        "RW4",
    ).apply { mkdirs() }
    private val record = AtomicFile(File(context.filesDir, "rw4-downloads.json"))
    // Runs during construction, so directory and record must be declared above it.
    private val mutableTasks = MutableStateFlow(load())
    val tasks: StateFlow<List<DownloadTask>> = mutableTasks.asStateFlow()
    // Seeded from the loaded list so that startup does not log every existing task as a state
    // change.
    private var loggedStates = mutableTasks.value.associate { it.id to it.status }
    // true asks for an immediate save, and false allows a delay; because the channel is unlimited,
    // trySend does not fail while it is open.
    private val saveRequests = Channel<Boolean>(Channel.UNLIMITED)

    private var activeCall: Call? = null
    private var activeId: String? = null
    private var worker: Job? = null
    private var serviceAttached = false
    // Stored in System.nanoTime units.
    private var lastProgressPublish = 0L
    private val pendingRemoval = mutableSetOf<String>()

    init {
        // Non-urgent save requests wait up to a second for an urgent one, then all pending requests collapse into one save.
        scope.launch {
            for (immediate in saveRequests) {
                if (!immediate) {
                    // Consumes further non-urgent requests until an urgent one arrives or the
                    // second runs out. For example, three progress saves within 400 ms followed by
                    // a pause produce a single save at the pause.
                    withTimeoutOrNull(1_000) {
                        while (!saveRequests.receive()) {}
                    }
                }
                // Drains any requests left over, so that one save covers them all.
                while (saveRequests.tryReceive().isSuccess) {}
                save()
            }
        }
        // Writes the list that load() reconciled back to disk, including tasks it downgraded or
        // upgraded.
        saveRequests.trySend(true)
    }

    fun enqueue(endpoint: DeviceEndpoint, video: RemoteVideo): String {
        // The id depends only on the endpoint and the remote path, so enqueuing the same video
        // again reuses its task.
        val id = DownloadFiles.identity(endpoint, video.path)
        synchronized(lock) {
            val existing = mutableTasks.value.firstOrNull { it.id == id }
            // A completed task whose file still validates is left as it is, and no worker is
            // started.
            if (existing?.status == DownloadStatus.COMPLETED && fileFor(existing) != null) return id
            if (existing == null) {
                mutableTasks.value += DownloadTask(
                    id = id,
                    endpoint = endpoint,
                    remotePath = video.path,
                    name = video.name,
                    timeMillis = video.timeMillis,
                    type = video.type,
                    totalBytes = video.sizeBytes?.takeIf { it >= 0 },
                )
            } else if (existing.status != DownloadStatus.DOWNLOADING) {
                // An active download keeps its DOWNLOADING status; setting QUEUED here would make
                // isPaused stop it.
                replaceLocked(id) { it.copy(status = DownloadStatus.QUEUED) }
            }
            changedLocked()
            // Does nothing until attachService, so new tasks stay QUEUED until then.
            startWorkerLocked()
        }
        return id
    }

    fun pause(id: String) {
        synchronized(lock) {
            replaceLocked(id) { task ->
                if (task.status == DownloadStatus.QUEUED || task.status == DownloadStatus.DOWNLOADING) {
                    // Only QUEUED and DOWNLOADING tasks become PAUSED; other statuses are kept.
                    task.copy(status = DownloadStatus.PAUSED)
                } else {
                    task
                }
            }
            if (activeId == id) {
                // The status is set before the cancel, so the transfer's catch block sees PAUSED
                // and records the task as paused instead of failed.
                activeCall?.cancel()
            }
            changedLocked()
        }
    }

    fun pauseAll() {
        synchronized(lock) {
            mutableTasks.value = mutableTasks.value.map { task ->
                if (task.status == DownloadStatus.QUEUED || task.status == DownloadStatus.DOWNLOADING) {
                    task.copy(status = DownloadStatus.PAUSED)
                } else {
                    task
                }
            }
            // Cancels the active call whatever its id, since every running task was just paused.
            activeCall?.cancel()
            changedLocked()
        }
    }

    fun resume(id: String) {
        synchronized(lock) {
            replaceLocked(id) { task ->
                if (task.status == DownloadStatus.COMPLETED && fileFor(task) != null) {
                    task
                } else {
                    task.copy(status = DownloadStatus.QUEUED)
                }
            }
            changedLocked()
            startWorkerLocked()
        }
    }

    fun remove(id: String) {
        synchronized(lock) {
            val task = mutableTasks.value.firstOrNull { it.id == id } ?: return
            // The task leaves the list at once. If it is the active transfer, its files are
            // deleted only after transfer returns, so the files are not deleted while they are
            // still being written.
            mutableTasks.value = mutableTasks.value.filterNot { it.id == id }
            if (activeId == id) {
                pendingRemoval += id
                activeCall?.cancel()
            } else {
                deleteFiles(task)
            }
            changedLocked()
        }
    }

    fun fileFor(task: DownloadTask): File? {
        // Any exception from resolving the path yields null.
        return runCatching {
            val file = DownloadFiles.finalFile(directory, task)
            file.takeIf {
                // A file is returned only when the task is COMPLETED, the file exists and its
                // length matches totalBytes whenever that is known.
                task.status == DownloadStatus.COMPLETED &&
                    it.isFile &&
                    (task.totalBytes == null || it.length() == task.totalBytes)
            }
        }.getOrNull()
    }

    internal fun attachService() {
        synchronized(lock) {
            serviceAttached = true
            startWorkerLocked()
        }
    }

    internal fun detachService() {
        synchronized(lock) {
            serviceAttached = false
            // pauseAll takes the same lock again, which the JVM's reentrant monitors allow. Queued
            // tasks become PAUSED as well, so attaching again does not restart them.
            pauseAll()
        }
    }

    // The caller must hold lock.
    private fun startWorkerLocked() {
        if (!serviceAttached) return
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (true) {
                val task = synchronized(lock) {
                    // Detaching ends the loop before the next task starts.
                    if (!serviceAttached) return@launch
                    mutableTasks.value.firstOrNull { it.status == DownloadStatus.QUEUED }
                        ?.also {
                            // activeId is set in the same critical section as the status change,
                            // so pause and remove see the task as active as soon as it is
                            // DOWNLOADING.
                            activeId = it.id
                            replaceLocked(it.id) { value ->
                                value.copy(status = DownloadStatus.DOWNLOADING)
                            }
                            changedLocked()
                        } ?: return@launch
                }
                transfer(task)
                synchronized(lock) {
                    activeId = null
                    activeCall = null
                    // Completes a removal that remove() deferred.
                    if (pendingRemoval.remove(task.id)) deleteFiles(task)
                }
            }
        }
        val launched = worker
        // Covers the case where a task is enqueued after this worker has found no work but is
        // still active, so the startWorkerLocked call from enqueue returned early; this handler
        // then starts a new worker.
        launched?.invokeOnCompletion {
            synchronized(lock) {
                // A newer worker may already have replaced this one; it keeps its reference.
                if (worker === launched) worker = null
                if (serviceAttached && mutableTasks.value.any { task -> task.status == DownloadStatus.QUEUED }) {
                    startWorkerLocked()
                }
            }
        }
    }

    private fun transfer(task: DownloadTask) {
        val partial = DownloadFiles.partialFile(directory, task)
        try {
            val result = ResumableTransfer().download(
                part = partial,
                expectedLength = task.totalBytes,
                newCall = { offset -> client.newDownloadCall(task.endpoint, task.remotePath, offset) },
                isPaused = {
                    synchronized(lock) {
                        // A removed task yields null here, which also counts as paused.
                        !serviceAttached ||
                            mutableTasks.value.firstOrNull { current -> current.id == task.id }?.status != DownloadStatus.DOWNLOADING
                    }
                },
                onCall = { call ->
                    synchronized(lock) {
                        activeCall = call
                        // A call registered after a pause has already happened is cancelled at
                        // once, which closes the gap between the isPaused check and the
                        // registration of the call.
                        if (call != null &&
                            mutableTasks.value.firstOrNull { current -> current.id == task.id }?.status != DownloadStatus.DOWNLOADING
                        ) {
                            call.cancel()
                        }
                    }
                },
                onProgress = { done, total ->
                    synchronized(lock) {
                        val now = System.nanoTime()
                        val terminal = done == total
                        val stableTotal = mutableTasks.value
                            .firstOrNull { current -> current.id == task.id }?.totalBytes == total
                        // Progress is published only on the first and last chunk, when the total
                        // changes, or once 150 ms have passed. For example, an update 100 ms after
                        // the last one with the same total is dropped, and one at 160 ms is
                        // published.
                        if (!terminal && done != 0L && stableTotal &&
                            now - lastProgressPublish < 150_000_000L
                        ) return@synchronized
                        replaceLocked(task.id) {
                            // Progress that arrives after a pause does not overwrite the paused
                            // task.
                            if (it.status == DownloadStatus.DOWNLOADING) {
                                it.copy(totalBytes = total, bytesDone = done)
                            } else {
                                it
                            }
                        }
                        lastProgressPublish = now
                        // Progress saves are not urgent, so the save loop batches them.
                        changedLocked(immediate = false)
                    }
                },
            )
            synchronized(lock) {
                val current = mutableTasks.value.firstOrNull { it.id == task.id }
                // If the task was paused or removed just as the stream ended, the partial file is
                // left in place.
                if (current?.status != DownloadStatus.DOWNLOADING) return
                val final = DownloadFiles.finalFile(directory, task)
                // The atomic rename replaces any stale final file, so the final path never holds a
                // half-written file.
                Files.move(
                    partial.toPath(),
                    final.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                replaceLocked(task.id) {
                    it.copy(
                        status = DownloadStatus.COMPLETED,
                        totalBytes = result.length,
                        bytesDone = result.length,
                        error = null,
                    )
                }
                changedLocked()
            }
        } catch (error: Exception) {
            synchronized(lock) {
                replaceLocked(task.id) {
                    when {
                        // bytesDone is set to the length of the partial file, so the UI and the
                        // next resume start from the bytes actually on disk.
                        it.status == DownloadStatus.QUEUED -> it.copy(bytesDone = partial.length())
                        it.status == DownloadStatus.PAUSED || error is ResumableTransfer.PausedException ->
                            it.copy(bytesDone = partial.length(), status = DownloadStatus.PAUSED)
                        else ->
                            it.copy(
                            bytesDone = partial.length(),
                            status = DownloadStatus.FAILED,
                            error = englishDownloadError(
                                error.message,
                                "Download failed. Check the dashcam connection.",
                            ),
                        )
                    }
                }
                changedLocked()
            }
        }
    }

    // Logs only the tasks whose status differs from the last logged map; a new task counts because
    // its previous status is null.
    private fun changedLocked(immediate: Boolean = true) {
        mutableTasks.value.forEach { task ->
            if (loggedStates[task.id] != task.status) {
                diagnosticEvent(
                    "download",
                    "state_changed",
                    mapOf(
                        "status" to task.status.name,
                        "bytes" to task.bytesDone,
                        "message" to task.error,
                    ),
                )
            }
        }
        loggedStates = mutableTasks.value.associate { it.id to it.status }
        saveRequests.trySend(immediate)
    }

    private fun deleteFiles(task: DownloadTask) {
        DownloadFiles.partialFile(directory, task).delete()
        DownloadFiles.finalFile(directory, task).delete()
    }

    private fun replaceLocked(id: String, transform: (DownloadTask) -> DownloadTask) {
        mutableTasks.value = mutableTasks.value.map { task ->
            if (task.id == id) transform(task) else task
        }
    }

    // A missing record on first run, or any read or decode error, yields an empty list.
    private fun load(): List<DownloadTask> {
        return runCatching {
            val text = record.openRead().bufferedReader().use { it.readText() }
            DownloadTaskJson.decode(text).map { task ->
                val final = DownloadFiles.finalFile(directory, task)
                val partial = DownloadFiles.partialFile(directory, task)
                when {
                    // A final file with no partial file beside it means the move finished but the
                    // record did not, so the task is upgraded to COMPLETED.
                    task.status != DownloadStatus.COMPLETED &&
                        final.isFile && !partial.exists() -> task.copy(
                        totalBytes = final.length(),
                        bytesDone = final.length(),
                        status = DownloadStatus.COMPLETED,
                        error = null,
                    )

                    // A completed task whose file is gone or has a different size becomes FAILED
                    // so that it can be resumed.
                    task.status == DownloadStatus.COMPLETED &&
                        (!final.isFile || (task.totalBytes != null && final.length() != task.totalBytes)) ->
                        task.copy(
                            bytesDone = partial.length(),
                            status = DownloadStatus.FAILED,
                            error = "Local file is missing or its size has changed.",
                        )

                    // File.length() returns 0 for a missing file, so a task without a partial file
                    // restarts from zero.
                    task.status != DownloadStatus.COMPLETED -> task.copy(bytesDone = partial.length())
                    else -> task
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun save() {
        // Only the snapshot is taken under the lock; the write happens outside it, so slow disk IO
        // does not block callers.
        val snapshot = synchronized(lock) { mutableTasks.value }
        var output: FileOutputStream? = null
        try {
            output = record.startWrite()
            output.write(DownloadTaskJson.encode(snapshot).toByteArray(Charsets.UTF_8))
            record.finishWrite(output)
        } catch (_: IOException) {
            // failWrite discards the temporary file, and the previous record stays intact.
            output?.let(record::failWrite)
        }
    }
}
