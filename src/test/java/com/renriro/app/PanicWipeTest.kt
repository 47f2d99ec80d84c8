/*
 * Checks under Robolectric that PanicWipe.execute clears the stored username and setup flag,
 * deletes a nested file in filesDir together with its folder and a file in cacheDir, and then
 * starts an ACTION_DELETE activity aimed at the app's own package.
 */
package com.renriro.app

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.renriro.app.data.AppPreferences
import com.renriro.app.util.PanicWipe
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PanicWipeTest {

    @Test
    fun wipesPreferencesFilesAndCachesThenAsksToUninstall() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val prefs = AppPreferences(app)
        prefs.username = "alice"
        prefs.isSetupComplete = true
        val file = File(app.filesDir, "notes/secret.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val cached = File(app.cacheDir, "image.jpg").apply { writeText("x") }

        PanicWipe.execute(app)

        assertEquals("", prefs.username)
        assertFalse(prefs.isSetupComplete)
        assertFalse(file.exists() || file.parentFile!!.exists() || cached.exists())
        // Robolectric records started activities instead of launching them, so the uninstall
        // request is read back from the shadow application.
        val uninstall = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:${app.packageName}", uninstall.dataString)
    }
}
