/*
 * Exports a time range of a downloaded video into a saved clip, and publishes the current request
 * and the saved list as state flows. start checks the range and records a PREPARING request, then
 * asks a service to start; the export itself begins only when that service calls attachService.
 * export runs on a dedicated handler thread, one job at a time. It writes into a partial file,
 * then atomically renames it under the lock. All request state changes go through lock, and
 * updateActive writes only while the id matches and the request is still working, so a late update
 * cannot touch a newer request.
 */
package com.example.dashcam.clip

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

class ClipRepository internal constructor(
    context: Context,
    private val engineFactory: (Context, Looper) -> ClipEngine,
    private val serviceStarter: (Context) -> Boolean
) {
    private val appContext = context.applicationContext
    /**
     * The same looper backs the coroutine dispatcher and is passed to engineFactory, so engine
     * callbacks and export coroutines share one thread.
     */
    private val thread = HandlerThread("RW4-clip-export").apply { start() }
    private val scope = CoroutineScope(SupervisorJob() + Handler(thread.looper).asCoroutineDispatcher("RW4Clip"))
    /**
     * Guards mutableState, startedId and exportJob, which are read and written from caller threads
     * and from the export thread.
     */
    private val lock = Any()
    private val exportMutex = Mutex()
    private val catalog = ClipCatalog(File(appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        ?: File(appContext.filesDir, "Movies"), "RW4-clips"))
    private val mutableState = MutableStateFlow(ClipState())
    private val saved = MutableStateFlow<List<SavedClip>>(emptyList())
    /**
     * Runs prepare and scan once on IO; export awaits this before creating files, and a scan
     * failure rethrows there and fails the export.
     */
    private val catalogReady = scope.async(Dispatchers.IO) { catalog.prepare(); catalog.scan() }
    private var startedId: String? = null
    private var exportJob: Job? = null
    init {
        // A failed scan is swallowed here, leaving the saved list empty.
        scope.launch { runCatching { catalogReady.await() }.onSuccess { result -> saved.value = result } }
    }
    val state: StateFlow<ClipState> = mutableState.asStateFlow()
    val savedClips: StateFlow<List<SavedClip>> = saved.asStateFlow()
    constructor(context: Context) : this(context, ::createClipEngine, ClipExportService.Companion::start)
    /**
     * Returns false if a request is already active or the planner rejects the range, and records
     * the rejection as FAILED.
     */
    fun start(source: File, startMs: Long, durationMs: Long): Boolean = synchronized(lock) {
        if (mutableState.value.isActive) return false
        val plan = try {
            ClipPlanner.plan(startMs, durationMs)
        } catch (e: IllegalArgumentException) {
            mutableState.value = ClipState(sourcePath = source.absolutePath, status = ClipStatus.FAILED, error = e.message)
            return false
        }
        mutableState.value = ClipState(id = ClipCatalog.newId(), sourcePath = source.absolutePath,
            startMs = plan.startMs, endMs = plan.endMs, status = ClipStatus.PREPARING, isActive = true)
        // A throwing starter counts as not started, so the request ends FAILED instead of staying
        // PREPARING with no export.
        val started = try { serviceStarter(appContext) } catch (e: RuntimeException) { false }
        if (!started) mutableState.value = mutableState.value.copy(status = ClipStatus.FAILED, isActive = false,
            error = "Unable to start export. Return to the player and try again.")
        started
    }

    /**
     * isActive stays true while an export job is still running, so start keeps refusing until that
     * job's completion handler clears it. Before attachService there is no job, and the request
     * becomes inactive at once.
     */
    fun cancel() = synchronized(lock) { if (mutableState.value.isWorking) {
        val job = exportJob
        mutableState.value = mutableState.value.copy(progress = null, status = ClipStatus.CANCELLED,
            error = null, isActive = job != null && !job.isCompleted)
        exportJob?.cancel()
    } }

    fun dismiss() = synchronized(lock) { if (!mutableState.value.isActive) mutableState.value = ClipState() }
    /**
     * Null when the id is unknown or the file no longer exists on disk.
     */
    fun fileFor(id: String): File? = saved.value.firstOrNull { it.id == id }?.file?.takeIf(File::isFile)

    /**
     * Refuses to delete the file that the active request reads from. Returning true only means
     * deletion was scheduled; the list and the state change only if deleteClip succeeds.
     */
    fun remove(id: String): Boolean {
        val clip = saved.value.firstOrNull { it.id == id } ?: return false
        val protectedBySource = synchronized(lock) {
            mutableState.value.isActive && mutableState.value.sourcePath == clip.file.absolutePath
        }
        if (protectedBySource) return false
        scope.launch {
            val deleted = withContext(Dispatchers.IO) { deleteClip(clip) }
            if (deleted) {
                saved.value = saved.value.filterNot { it.id == id }
                synchronized(lock) { if (mutableState.value.output == clip.file) mutableState.value = ClipState() }
            }
        }
        return true
    }

    internal fun attachService(): Unit = synchronized(lock) {
        val request = mutableState.value
        // Skips requests that are no longer working, and startedId stops a repeated attach from
        // launching a second export for the same request.
        if (!request.isWorking || request.id == startedId) return
        startedId = request.id
        exportJob = scope.launch { export(request) }
        // Clears isActive only if the state still belongs to this request, so a newer request
        // keeps its flag.
        exportJob?.invokeOnCompletion { synchronized(lock) {
            if (mutableState.value.id == request.id) mutableState.value = mutableState.value.copy(isActive = false)
        } }
    }

    /**
     * With no id, any working request is cancelled; otherwise only the matching one.
     */
    internal fun detachService(requestId: String? = null) = synchronized(lock) {
        if (requestId == null || mutableState.value.id == requestId) cancel()
    }

    internal fun serviceFailed() = synchronized(lock) { if (mutableState.value.isWorking) {
        val job = exportJob
        mutableState.value = mutableState.value.copy(status = ClipStatus.FAILED,
            error = "The system could not start export. Return to the player and try again.",
            isActive = job != null && !job.isCompleted)
        exportJob?.cancel()
    } }

    /**
     * The mutex makes a new export wait until the previous one's finally block has stopped its
     * engine and discarded its partial file.
     */
    private suspend fun export(request: ClipState) = exportMutex.withLock {
        val id = requireNotNull(request.id)
        var ticker: Job? = null
        var engine: ClipEngine? = null
        var partial: File? = null
        var completed = false
        try {
            catalogReady.await()
            // A cancel that arrives while waiting for the scan stops here, before any file or
            // engine is created.
            coroutineContext.ensureActive()
            // Keeps the timestamp positive.
            val now = maxOf(1L, System.currentTimeMillis())
            val plan = ClipPlan(request.startMs, request.endMs)
            val source = withContext(Dispatchers.IO) { validateSource(File(requireNotNull(request.sourcePath))) }
            partial = catalog.partialFile(id, now, plan.durationMs)
            val deferred = CompletableDeferred<Pair<Long, Int>>()
            val activeEngine = engineFactory(appContext, thread.looper)
            engine = activeEngine
            updateActive(id) { it.copy(status = ClipStatus.EXPORTING) }
            activeEngine.start(source, plan, partial, ExportListener(deferred))
            // Polls progress every 500 ms; once the request stops working, updateActive drops
            // these updates.
            ticker = scope.launch { while (true) { delay(500)
                updateActive(id) { it.copy(progress = activeEngine.progress()) } } }
            val (duration, frames) = deferred.await()
            ticker.cancel()
            // Example: a 10000 ms plan accepts a reported duration of up to 11000 ms and rejects
            // 11001 ms or zero frames.
            if (frames <= 0 || duration <= 0 || duration > plan.durationMs + 1_000) {
                throw IOException("No valid video frames in this clip. Choose another start position.")
            }
            val bytes = withContext(Dispatchers.IO) { exportSize(partial) }
            val output = catalog.finalFile(id, now, duration)
            // Checking the state under the lock means a cancel and the rename cannot both happen:
            // a cancel that comes first skips the rename, and one that comes later finds COMPLETED
            // and does nothing.
            synchronized(lock) { if (mutableState.value.isWorking && mutableState.value.id == id) {
                Files.move(partial.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE)
                completed = true
                val clip = catalog.saved(id, output, now, duration, bytes)
                // The new clip goes first, and distinctBy keeps the first entry, so it replaces
                // any older entry with the same id.
                saved.value = (listOf(clip) + saved.value).distinctBy { it.id }
                mutableState.value = mutableState.value.copy(status = ClipStatus.COMPLETED, progress = 100,
                    output = output, error = null)
            } }
        } catch (e: CancellationException) {
            // updateActive leaves the state alone if cancel or serviceFailed has already set a
            // final status.
            updateActive(id) { it.copy(status = ClipStatus.CANCELLED, progress = null) }
        } catch (error: Exception) {
            updateActive(id) { it.copy(status = ClipStatus.FAILED, error = friendlyError(error), progress = null) }
        } finally {
            ticker?.cancel()
            // Engine cancel errors are ignored so that the partial file is still discarded.
            runCatching { engine?.cancel() }
            // The partial file is kept only once it has been moved to its final name.
            if (!completed) withContext(NonCancellable + Dispatchers.IO) { discardPartial(partial) }
        }
    }

    /**
     * Resolves links and ".." first. It then accepts only a non-empty, readable regular file
     * strictly inside one of the two Movies roots, rejecting names that mark an unfinished
     * download.
     */
    private fun validateSource(source: File): File {
        val canonical = source.canonicalFile
        val roots = listOfNotNull(appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            File(appContext.filesDir, "Movies")).map(File::getCanonicalFile)
        if (roots.any { canonical.path.startsWith(it.path + File.separator) } && canonical.isFile
            && canonical.canRead() && canonical.length() != 0L
            && !canonical.name.endsWith(".part") && !canonical.name.endsWith(".part.mp4")) {
            return canonical
        }
        throw IOException("Finish downloading the video before exporting a clip.")
    }

    private fun updateActive(id: String, update: (ClipState) -> ClipState) = synchronized(lock) {
        if (mutableState.value.id == id && mutableState.value.isWorking) mutableState.value = update(mutableState.value)
    }

    /**
     * PREPARING and EXPORTING are the only working statuses; CANCELLED, FAILED and COMPLETED end a
     * request.
     */
    private val ClipState.isWorking: Boolean
        get() = status == ClipStatus.PREPARING || status == ClipStatus.EXPORTING

    /**
     * An IOException message is shown only if it is non-blank and pure ASCII; any other error gets
     * a fixed message.
     */
    private fun friendlyError(error: Exception): String = when (error) {
        is IOException -> error.message?.takeUnless(String::isBlank)?.takeIf { it.all { c -> c.code in 0..127 } }
            ?: "Storage error. Check available space and try again."
        else -> "This phone could not export the video. Try again or choose another video."
    }
}
