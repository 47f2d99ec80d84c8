package com.renriro.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Emergency wipe: clears the app's preferences, files and caches, then asks Android to uninstall
 * the app.
 */
object PanicWipe {
    fun execute(context: Context) {
        context.getSharedPreferences("intercom_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        listOf(context.filesDir, context.cacheDir).forEach { dir ->
            dir.listFiles()?.forEach { it.deleteRecursively() }
        }
        context.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
