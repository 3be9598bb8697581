/*
 * Downloads an update APK with DownloadManager and opens it in the system installer. start
 * enqueues the download and stores its id and version in the "updater" preferences. Completion
 * arrives through the broadcast receiver or through resume, and both lead to check, which reads
 * the download status. If install permission is missing, check stores a flag and opens settings,
 * and resume continues after the user returns. The downloading callback reports whether an update
 * is in progress.
 */
package ru.ralbevel.browser

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Скачивает APK обновления через DownloadManager и открывает его на установку.
 */
class AppUpdater(
    private val activity: ComponentActivity,
    private val downloading: (Boolean) -> Unit,
) {
    /**
     * Holds "id" (the DownloadManager id, -1 when none), "version" and the "permission" flag;
     * because they are persisted, a later instance can pick up an earlier download.
     */
    private val prefs = activity.getSharedPreferences("updater", Context.MODE_PRIVATE)
    private val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun message(text: String) = Toast.makeText(activity, text, Toast.LENGTH_LONG).show()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The defaults differ, so a broadcast without an id (-1) never matches when no id is
            // stored (-2).
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == prefs.getLong("id", -2)) check()
        }
    }

    init {
        // Exported so the completion broadcast from the system download service can be delivered;
        // it is unregistered in the activity's onDestroy.
        ContextCompat.registerReceiver(
            activity, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) { activity.unregisterReceiver(receiver) }
        })
    }

    fun start(version: String) {
        // Only three numeric groups pass, e.g. "2.10.3"; "2.10" or "v2.10.3" return silently
        // without calling downloading.
        if (!version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+"))) return
        // Загрузка этой версии уже начата: только проверяем её состояние.
        if (prefs.getString("version", "") == version && prefs.getLong("id", -1) != -1L) { check(); return }
        runCatching {
            // The timestamp gives each attempt a distinct file name, e.g.
            // Vector-2.10.3-<millis>.apk.
            val request = DownloadManager.Request(Uri.parse("https://vector.example/api/update/file/android"))
                .setTitle("Вектор $version")
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "Vector-$version-${System.currentTimeMillis()}.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The new id replaces any stored one. Version is never cleared, but id is, so after a
            // download finishes or fails, the same version is downloaded again.
            prefs.edit().putLong("id", dm.enqueue(request)).putString("version", version).apply()
            downloading(true)
        }.onFailure { downloading(false); message("Не удалось начать обновление. Попробуйте ещё раз.") }
    }

    /**
     * Finishes a pending install once permission is granted, or re-checks a stored download whose
     * completion broadcast may not have reached this object.
     */
    fun resume() {
        // Флаг "permission" ставится перед переходом в настройки установки из неизвестных источников.
        if (prefs.getBoolean("permission", false)) {
            // The flag is cleared before checking, so a refusal shows one message and the flow
            // restarts only through start.
            prefs.edit().remove("permission").apply()
            if (activity.packageManager.canRequestPackageInstalls()) {
                check()
            } else {
                message("Для обновления разрешите установку из Вектора и нажмите «Обновить» ещё раз.")
            }
        } else if (prefs.getLong("id", -1) != -1L) {
            check()
        }
    }

    private fun check() {
        // runCatching is inline, so the plain returns below leave check itself; any exception,
        // including error for a missing URI, lands in onFailure.
        runCatching {
            val id = prefs.getLong("id", -1)
            if (id == -1L) return
            dm.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (!cursor.moveToFirst()) {
                    prefs.edit().remove("id").apply()
                    downloading(false)
                    return
                }
                when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        downloading(false)
                        // The id stays stored here, so resume can run check again after the
                        // settings screen.
                        if (!activity.packageManager.canRequestPackageInstalls()) {
                            prefs.edit().putBoolean("permission", true).apply()
                            message("Разрешите установку обновлений из Вектора.")
                            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                            return
                        }
                        val uri = dm.getUriForDownloadedFile(id) ?: error("Нет APK")
                        activity.startActivity(Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        // The id is removed only after the installer starts; if startActivity
                        // throws, it remains and the next check retries.
                        prefs.edit().remove("id").apply()
                    }
                    DownloadManager.STATUS_FAILED -> {
                        prefs.edit().remove("id").apply()
                        downloading(false)
                        message("Не удалось скачать обновление. Проверьте интернет и нажмите «Обновить» ещё раз.")
                    }
                    else -> downloading(true)
                }
            }
        }.onFailure {
            downloading(false)
            message("Не удалось открыть установку. Нажмите «Обновить» ещё раз.")
        }
    }
}
