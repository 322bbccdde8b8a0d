package com.example.superchat

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.superchat.model.Screen
import com.example.superchat.p2p.WebRTCManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

fun appContext(): Context = ApplicationProvider.getApplicationContext()

/**
 * The app's settings as a new install has them, pointed at a signalling stand-in when given.
 * Robolectric makes a new Application for each test, while lifecycle's AndroidViewModelFactory keeps
 * the first one in a static field: it is dropped, so that each test's ViewModels get its own.
 */
fun freshPrefs(signalingUrl: String? = null) {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    appContext().getSharedPreferences("superchat", 0).edit().clear().apply {
        if (signalingUrl != null) putString("sc-signaling-url", signalingUrl)
    }.commit()
}

/** The compose rule of the running test, whose clock [await] moves on too (snackbars time out on it). */
private var composeRule: ComposeTestRule? = null

/** Runs the main looper and the clocks on until [done] holds (the app's other threads run meanwhile). */
fun await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        composeRule?.mainClock?.advanceTimeBy(50)
    }
}

/** Two people in one room: one creates it, the other joins with its code; waits for their channels to open. */
fun meet(rule: ComposeTestRule): Pair<AppUser, AppUser> {
    val creator = AppUser(rule)
    val joiner = AppUser(rule).apply { joinRoom(creator.createRoom()) }
    await("connected, channels open") {
        listOf(creator, joiner).all { it.vm.connected && it.vm.webrtcManager?.chatReady == true }
    }
    return creator to joiner
}

/**
 * Two managers in one room, the creator's and the joiner's, whose signals pass straight to each
 * other on the thread that sends them; while [holding], they wait until [release].
 */
class LinkedPeers {
    val creator = WebRTCManager(appContext()).apply { setIsCreator(true) }
    val joiner = WebRTCManager(appContext())
    val held: MutableList<() -> Unit> = java.util.Collections.synchronizedList(mutableListOf())
    var holding = false

    init {
        creator.signalSender = { signal -> relay { joiner.receiveSignal(signal) } }
        joiner.signalSender = { signal -> relay { creator.receiveSignal(signal) } }
        creator.initP2P()
        joiner.initP2P()
    }

    private fun relay(deliver: () -> Unit) { if (holding) held += deliver else deliver() }

    fun release() {
        holding = false
        held.toList().forEach { it() }
    }
}

/** Nodes of the activity's own windows (its screen and dialogs). */
fun inActivity(activity: Activity) = SemanticsMatcher("in $activity") { node ->
    var c: Context? = (node.root as? ViewRootForTest)?.view?.context
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    c === activity
}

/** One person using the app: MainActivity as the launcher starts it, seen through the compose rule. */
class AppUser(private val rule: ComposeTestRule) {
    private val scenario = ActivityScenario.launch(MainActivity::class.java)
    lateinit var activity: MainActivity
    init {
        composeRule = rule
        scenario.onActivity { activity = it }
        activity.lifecycleScope.launch { vm.toast.collect { toasts += it } }
        open += this
    }

    /** Every toast that the app has shown this user, in order. */
    val toasts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val vm: SuperChatViewModel get() = ViewModelProvider(activity)[SuperChatViewModel::class.java]

    private val mine get() = inActivity(activity)

    fun text(key: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNode(hasText(vm.t(key), substring = substring) and mine)

    fun literal(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNode(hasText(text, substring = substring) and mine)

    fun button(key: String): SemanticsNodeInteraction = rule.onNode(hasContentDescription(vm.t(key)) and mine)

    fun click(key: String) { text(key).performClick() }

    fun type(text: String) { rule.onNode(hasSetTextAction() and mine).performTextReplacement(text) }

    /** Creates a room from the home screen and waits for the chat screen; gives the room code. */
    fun createRoom(): String {
        click("createRoom")
        await("room created") { vm.screen == Screen.CHAT }
        return vm.roomId!!
    }

    fun joinRoom(code: String) {
        type(code)
        click("joinRoom")
    }

    /** Recreates the activity, as turning the phone does; the ViewModel stays. */
    fun recreate() {
        scenario.recreate()
        scenario.onActivity { activity = it }
    }

    fun awaitToast(text: String) = await("toast '$text' in $toasts") { text in toasts }

    fun close() {
        scenario.close()
        open -= this
    }

    companion object {
        private val open = mutableListOf<AppUser>()

        /** Closes what a test left open, so that no activity outlives its test. */
        fun closeAll() = open.toList().forEach { it.close() }
    }
}
