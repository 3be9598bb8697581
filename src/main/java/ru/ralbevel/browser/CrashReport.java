/*
 * Turns an uncaught exception into a text report on disk and tries to deliver it over HTTP. init
 * puts a new default handler in front of whatever handler was installed before. That handler
 * writes the report file, uploads it on a helper thread for a bounded time, then hands the crash
 * on. The same file is the only state shared between the crash path and the launch-time retry, and
 * send is synchronized on the class so two uploads never read or delete it at once.
 * The handler writes the file under the same lock, so no upload deletes a report written after it
 * read the file.
 */
package ru.ralbevel.browser;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal crash reporter: a fatal crash writes the stack to a local file,
 * which is POSTed to the report endpoint right away and, if that does not
 * succeed, again on the next launch.
 */
public final class CrashReport {
    private CrashReport() {}

    private static final String URL_BASE = "https://crash.reports.example/crash?app=";

    public static void init(Application app, String app_name) {
        File report = new File(app.getFilesDir(), "crash-report.txt");
        // Captured before it is replaced so the crash still reaches the platform or any earlier
        // handler afterwards.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String version;
                try {
                    version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                } catch (Throwable ignore) {
                    version = "?";
                }
                String body = app_name + " " + version + "\n"
                        + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
                        + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                        + "поток: " + t.getName() + "\n\n" + sw;
                // Overwrites any earlier unsent report, so only the latest crash is kept.
                // Written under send's lock: a retry still in flight ends first (within its
                // timeouts), so it cannot delete this report unsent.
                synchronized (CrashReport.class) {
                    try (OutputStream os = new FileOutputStream(report)) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Best-effort upload, but bounded: never block our own
                // crash handling for more than a few seconds. The report
                // stays on disk and is retried on the next launch if the
                // process is killed before the POST finishes.
                Thread up = new Thread(() -> send(report, app_name));
                up.start();
                // Waits at most 3000 ms; if the upload is still running, it continues in the
                // background while the crash is passed on.
                up.join(3000);
            } catch (Throwable ignore) {
                // Never let the crash reporter itself throw from the handler.
            }
            // Sits outside the try so chaining happens even when writing or uploading the report
            // failed.
            if (previous != null) previous.uncaughtException(t, e);
        });
        // Upload any report a previous crash left behind.
        if (report.exists()) {
            new Thread(() -> send(report, app_name)).start();
        }
    }

    // Reads at most 60 KB of the report and POSTs it; the file is
    // deleted only after a 2xx response.
    private static synchronized void send(File report, String app_name) {
        if (!report.exists()) return;
        try {
            // Caps the body: a 150,000-byte report sends only its first 60,000 bytes, while a
            // 2,000-byte one is sent whole.
            int lim = (int) Math.min(report.length(), 60_000);
            byte[] buf = new byte[lim];
            try (FileInputStream in = new FileInputStream(report)) {
                int pos = 0;
                while (pos < lim) {
                    int got = in.read(buf, pos, lim - pos);
                    if (got <= 0) break;
                    pos += got;
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(URL_BASE + app_name).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(buf);
            }
            int code = conn.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and deletes the file,
            // while 302 or 500 keeps it for a retry.
            if (code / 100 == 2) //noinspection ResultOfMethodCallIgnored
                report.delete();
        } catch (Throwable ignore) {
            // Keep the report on disk; a later launch retries.
        }
    }
}
