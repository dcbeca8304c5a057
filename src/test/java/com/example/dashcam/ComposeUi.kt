/*
 * Test helpers that drive Compose screens by reading and invoking their semantics nodes, and that
 * launch, connect and close the app's launcher activity. Every action ends in idle, which advances
 * the main looper's clock so posted work and recomposition run before the next read. nodes forces
 * a layout pass on each Compose root first, because Robolectric produces no frames. The launched
 * controller is held in a file-level variable, so launchMain and closeMain must be paired within
 * each test.
 */
package com.example.dashcam

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.core.view.allViews
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork

// Drives Compose screens under Robolectric through their semantics tree (ui-test-junit4 is not
// available here). Texts are matched exactly by clickText/typeInto, as a part by hasText.

/** Runs the main looper, with its clock, for 100 ms: posted work, recomposition and frames. */
fun idle() {
    // idleFor also moves the looper's clock forward, so work delayed by up to 100 ms runs as well;
    // plain idle would leave it waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Runs [step] (by default [idle]) until [condition] holds; fails after [seconds] s. */
fun waitUntil(seconds: Int = 10, step: () -> Unit = ::idle, condition: () -> Boolean) {
    // The deadline uses wall-clock time, and the 20 ms sleep gives the camera and download threads
    // real time to answer between steps.
    val end = System.currentTimeMillis() + seconds * 1_000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        step()
        Thread.sleep(20)
    }
}

/** The merged semantics nodes of every Compose root in the activity's window, after a layout pass (Robolectric draws none). */
@OptIn(ExperimentalComposeUiApi::class)
fun nodes(activity: Activity): List<SemanticsNode> {
    // The first idle lets pending compositions settle; the second runs whatever the layout pass
    // posted before the tree is read.
    idle()
    val roots = activity.window.decorView.allViews.filterIsInstance<RootForTest>().toList()
    roots.forEach { it.measureAndLayoutForTest() }
    idle()
    return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

/**
 * Text, editable text and content descriptions are merged into one list, and absent properties
 * count as empty.
 */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
        .map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/**
 * Unlike find, this matches any node whose text contains the given string as a substring.
 */
fun hasText(activity: Activity, text: String) = nodes(activity).any { node -> node.texts().any { text in it } }

/**
 * The first match wins: its texts must contain the label exactly, it must support the action and
 * it must not be disabled. The error message lists every node's texts to help locate a failed
 * lookup.
 */
private fun find(activity: Activity, text: String, action: SemanticsPropertyKey<*>) = nodes(activity).let { all ->
    all.firstOrNull { text in it.texts() && action in it.config && SemanticsProperties.Disabled !in it.config }
        ?: error("No enabled \"$text\" control among ${all.map { it.texts() }}")
}

/** Clicks the enabled control labelled [text]. */
fun clickText(activity: Activity, text: String) {
    // The action lambda is invoked directly, as a real tap would be, and its Boolean result is
    // ignored.
    find(activity, text, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!()
    idle()
}

/** Replaces the text of the field labelled [label]. */
fun typeInto(activity: Activity, label: String, text: String) {
    find(activity, label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    idle()
}

/**
 * Holds the controller of the activity started last, so closeMain can tear it down; null when
 * nothing is running.
 */
private var launched: ActivityController<Activity>? = null

/** Starts the manifest's launcher activity, created, started and resumed; end with [closeMain]. */
fun launchMain(): Activity {
    // Robolectric makes a new application (and data folder) a test, but these statics keep an
    // earlier test's: AndroidViewModelFactory its application, FileProvider its folders.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val context = RuntimeEnvironment.getApplication()
    // The launch intent comes from the manifest's launcher entry and fails with a
    // NullPointerException if the package declares none.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() takes the activity through create, start, resume and making it visible.
    return Robolectric.buildActivity(type, intent).setup().also { launched = it }.get()
}

/**
 * Destroys the launched activity and runs, for 300 ms, what that leaves on the main looper. Call it
 * in @After, before stopping stand-ins: Compose's main-thread dispatcher outlives the test, and a
 * dispatch of it that Robolectric's reset drops stops every later test's recomposition.
 */
fun closeMain() {
    // Lifecycle steps run in order pause, stop, destroy; calling this without a launched activity
    // does nothing.
    launched?.pause()?.stop()?.destroy()
    launched = null
    // Ten rounds advance the looper clock by 1 s in all, with 30 ms real sleeps so background work
    // can post back.
    repeat(10) { idle(); Thread.sleep(30) }
}

/** The host's part: hands the Wi-Fi network NetworkRoute asked for to its callback. */
fun deliverWifi(activity: Activity) {
    val manager = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
    // The callback appears only once the Connect tap has made the route ask for Wi-Fi, so this
    // waits for it first.
    waitUntil { manager.networkCallbacks.isNotEmpty() }
    manager.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(100)) }
}

/** Types 127.0.0.1:[port], taps Connect, delivers Wi-Fi and waits for the connected dashboard. */
fun connect(activity: Activity, port: Int) {
    // The order matters: Wi-Fi can only be delivered after Connect has registered the request, and
    // Disconnect appears only on the connected dashboard.
    typeInto(activity, "Camera address", "127.0.0.1:$port")
    clickText(activity, "Connect")
    deliverWifi(activity)
    waitUntil { hasText(activity, "Disconnect") }
}
