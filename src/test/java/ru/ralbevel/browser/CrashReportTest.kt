/*
 * Tests CrashReport from end to end against LocalHosts. The handler that init installs writes a
 * report file, posts it, passes the exception on to the handler that was there before, and keeps
 * the file until the server answers with a 2xx. Calling init again resends a report that is still
 * waiting. A stored report longer than 60,000 characters is cut to that length when posted, and a
 * 302 leaves the file in place. The original default handler is restored after the test because
 * init replaces it.
 */
package ru.ralbevel.browser

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    @After fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    /**
     * Resends started by init finish on their own timing, so the test polls up to 200 times, 25 ms
     * apart.
     */
    private fun waitFor(check: () -> Boolean) { repeat(200) { if (!check()) Thread.sleep(25) }; assertTrue(check()) }

    @Test fun aCrashIsWrittenPostedKeptUntilA2xxAndHandedOn() {
        LocalHosts.install()
        var code = 500
        LocalHosts.respond = { _, _ -> code to "" }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val handedOn = mutableListOf<String?>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e.message) }
        CrashReport.init(app, "vector")
        val report = File(app.filesDir, "crash-report.txt")
        // The single request is checked right away, so the post made at crash time finishes before
        // the handler returns.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("бум"))
        assertEquals(listOf("бум"), handedOn)
        val text = report.readText()
        assertTrue(text, text.startsWith("vector 1.0\n") && text.contains("поток: worker") && text.contains("IllegalStateException: бум"))
        // The request arrives as /host/path?query, the form that LocalHosts maps https requests
        // to.
        assertEquals("/crash.reports.example/crash?app=vector" to text, LocalHosts.requests.single())
        code = 204
        CrashReport.init(app, "vector")
        waitFor { !report.exists() }
        assertEquals(2, LocalHosts.requests.size)
        report.writeText("x".repeat(150_000))
        code = 302
        CrashReport.init(app, "vector")
        waitFor { LocalHosts.requests.size == 3 }
        // The 150,000-character file is posted as its first 60,000 characters.
        assertEquals(60_000, LocalHosts.requests[2].second.length)
        // After a short wait the file is still there, since a 302 does not count as delivered.
        Thread.sleep(100)
        assertTrue(report.exists())
    }
}
