/*
 * Runs ConnectionDiagnostics against StandInCamera and ReportServiceStub on loopback ports. The
 * report endpoint comes from the dashcam.reportEndpoint system property and the camera address
 * from the rw4 preferences, both set before anything is built. The first run waits for a Wi-Fi
 * request, which the test answers through the shadow ConnectivityManager; the later run gets no
 * answer and still reaches its checks. NetworkRoute records into the same DiagnosticsStore that
 * backs exported and sent reports.
 */
package com.example.dashcam.diagnostics

import ReportServiceStub
import StandInCamera
import android.content.Context
import android.net.ConnectivityManager
import com.example.dashcam.waitUntil
import com.example.dashcam.network.NetworkRoute
import com.example.dashcam.network.Rw4Client
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ConnectionDiagnosticsJobTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port.
     */
    private val camera = StandInCamera.start(0, Files.createTempDirectory("sd").toFile())
    private var service = ReportServiceStub.start(0)

    @After
    fun stop() {
        camera.stop()
        service.stop()
        // Clears the endpoint so later tests don't inherit it.
        System.clearProperty("dashcam.reportEndpoint")
    }

    /**
     * The step does nothing, as the diagnostics work runs on Dispatchers.IO rather than the main
     * looper.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(30, step = {}, condition = condition)

    /**
     * Starts a run and blocks until it is no longer running, then returns that run's checks.
     */
    private fun ConnectionDiagnostics.checkRun(): List<DiagnosticCheck> {
        run()
        waitFor { !state.value.running }
        return state.value.checks
    }

    /**
     * Lists the "event" name of each entry in the report's events array.
     */
    private fun events(report: File) = JSONObject(report.readText()).getJSONArray("events").let { events ->
        (0 until events.length()).map { events.getJSONObject(it).getString("event") }
    }

    @Test
    fun runExportSendAndClear() = runBlocking {
        System.setProperty("dashcam.reportEndpoint", "http://127.0.0.1:${service.port}${ReportServiceStub.PATH}")
        app.getSharedPreferences("rw4", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1:${camera.port}").commit()
        val store = DiagnosticsStore(app)
        val route = NetworkRoute(app, store::record)
        val diagnostics = ConnectionDiagnostics(app, store, route, Rw4Client(route), { null }, CoroutineScope(Dispatchers.IO))
        diagnostics.run()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        waitFor { connectivity.networkCallbacks.isNotEmpty() }
        // The single Wi-Fi request is answered with network 1, which lets the checks proceed.
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        waitFor { !diagnostics.state.value.running }
        val passed = diagnostics.state.value.checks.filter { it.status == "Pass" }.map { it.label }
        // The list in the message shows which checks passed if the assertion fails.
        assertTrue(passed.toString(), passed.containsAll(listOf("Camera Wi-Fi", "Camera routing", "Camera protocol")))
        assertEquals("Camera connection verified", diagnostics.state.value.summary)

        camera.stop()
        val failed = diagnostics.checkRun().filter { it.status == "Fail" }
        assertEquals("Connection needs attention", diagnostics.state.value.summary)
        assertTrue(failed.toString(), failed.any { it.label == "Camera protocol" && it.detail.startsWith("No compatible camera answered.") })

        val exported = diagnostics.exportReport()
        assertEquals(1, JSONObject(exported.readText()).getInt("schemaVersion"))
        // export_requested appears inside the exported file, so the request is logged before the
        // report is written.
        assertTrue(events(exported).containsAll(listOf("run_started", "check", "run_finished", "export_requested")))

        // With the service stopped the send fails with the code's own message; the report it made is
        // kept, and the next press sends that same report id.
        service.stop()
        // The send fails because nothing is listening on the stub's port.
        val error = runCatching { diagnostics.sendReport() }.exceptionOrNull()!!
        assertTrue(error.message!!.startsWith("Unable to send the report."))
        assertEquals(error.message, diagnostics.state.value.message)
        // The unsent report stays at diagnostics-pending/report.json with the id it was given.
        val kept = JSONObject(File(app.filesDir, "diagnostics-pending/report.json").readText()).getString("reportId")
        // Reusing the port keeps the endpoint property valid.
        service = ReportServiceStub.start(service.port)
        // The retried send returns the kept id rather than creating a new report.
        assertEquals(kept, diagnostics.sendReport())
        assertEquals(kept, diagnostics.state.value.reportId)
        assertNotNull(service.report(kept))

        diagnostics.clearLogs()
        assertNull(diagnostics.state.value.reportId)
        // After clearLogs a fresh report holds no events.
        assertEquals(emptyList<String>(), events(store.createReport(emptyMap())))
    }
}
