package com.renriro.app

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renriro.app.data.AppPreferences
import com.renriro.app.viewmodel.IntercomViewModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.RelayServer

/**
 * Starts the relay stand-in on 127.0.0.1 and MainActivity against it, as a user would, plus other
 * users as second clients (the app's own view model, each with its own device fingerprint).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** "boss" is an admin and super admin on the relay, which offers version 2.5 as an update. */
    protected val relay = RelayServer(
        0, admins = listOf("boss"), superAdmins = listOf("boss"),
        version = "2.5", notes = "Faster audio", url = "http://127.0.0.1/intercom.apk",
    )
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val prefs get() = AppPreferences(app)
    protected var scenario: ActivityScenario<MainActivity>? = null
    private val clients = mutableListOf<IntercomViewModel>()

    @Before
    fun startRelay() {
        // The default view model factory is cached with the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        relay.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        prefs.serverHost = "127.0.0.1"
        prefs.serverPort = relay.port
    }

    @After
    fun stopAll() {
        scenario?.close()
        clients.forEach { it.audioEngine.destroy(); it.wsClient.destroy() }
        relay.close()
    }

    /** Launches MainActivity and, unless told otherwise, lets the 10 s splash run out. */
    protected fun launch(passSplash: Boolean = true): ActivityScenario<MainActivity> {
        fingerprint("fp-app")
        return ActivityScenario.launch(MainActivity::class.java).also {
            scenario = it
            if (passSplash) compose.mainClock.advanceTimeBy(10_500)
        }
    }

    /** Starts the app already set up as [name] and waits for the lobby; returns its view model. */
    protected fun startApp(name: String): IntercomViewModel {
        prefs.username = name
        prefs.isSetupComplete = true
        launch()
        return appViewModel().also { vm -> waitFor { vm.currentRoom.value == "main_lobby" } }
    }

    protected fun appViewModel(): IntercomViewModel {
        lateinit var vm: IntercomViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[IntercomViewModel::class.java] }
        return vm
    }

    /** Another user, connected and in the lobby. The app's stored name is kept. */
    protected fun client(name: String): IntercomViewModel {
        val appName = prefs.username
        prefs.username = name
        fingerprint("fp-$name")
        val vm = IntercomViewModel(app).also { clients += it }
        vm.connect()
        waitFor { vm.currentRoom.value == "main_lobby" }
        prefs.username = appName
        return vm
    }

    /** Runs the main looper, where the view model hears the relay, until [condition] holds. */
    protected fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun fingerprint(value: String) =
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, value)
}
