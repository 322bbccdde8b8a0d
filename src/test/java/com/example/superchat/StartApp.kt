package com.example.superchat

import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity under Robolectric, the host here, with the
 * signalling stand-in, and saves the screen as a PNG whose path it prints.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        SignalingStandIn().start().use { signaling ->
            freshPrefs(signaling.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { activity ->
                    val png = screenshot(activity).savePng(File("target/superchat-home.png").absoluteFile)
                    println("SuperChat home screen: $png")
                }
            }
        }
    }
}
