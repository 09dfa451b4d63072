/*
 * Wraps the JDK HttpServer on loopback at a free port, serving one fixed 200,000-byte APK at any
 * path. Each request records its Range header, or "" when there is none. It then takes the next
 * scripted answer under a lock, falling back to "range" when the queue is empty. The static
 * helpers launch MainActivity with the download extras, read its status text, locate update files,
 * read content URIs, and poll a condition while idling the main looper.
 */
package com.example.chengyujielong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: a local HTTP server for the APK, answering each request as the test queues it, and the test's device-side steps. */
final class UpdateServer implements AutoCloseable {
    /**
     * Random(7) fills the array with the same bytes on every run, so sha256 and the byte
     * comparisons stay stable.
     */
    final byte[] apk = new byte[200_000];
    /**
     * A synchronized list, because the server's handler thread adds entries while the test thread
     * reads them.
     */
    final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each entry is "cut", "range", "full", or a numeric HTTP status.
     */
    final Deque<String> answers = new ArrayDeque<>();
    /**
     * A count of 0 lets await return at once. Tests swap in a latch of 1 to stall after the
     * headers, and volatile makes the swap visible to the handler thread.
     */
    volatile CountDownLatch hold = new CountDownLatch(0);
    private final HttpServer server;

    UpdateServer(String... answers) throws IOException {
        new Random(7).nextBytes(apk);
        this.answers.addAll(Arrays.asList(answers));
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
    }

    private void answer(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        String answer;
        synchronized (answers) {
            answer = answers.isEmpty() ? "range" : answers.poll();
        }
        OutputStream body = exchange.getResponseBody();
        // A length of 0 sends the body chunked. Half the APK, 100,000 bytes, goes out, and the
        // thrown exception ends the exchange mid-body.
        if (answer.equals("cut")) {
            exchange.sendResponseHeaders(200, 0);
            body.write(apk, 0, apk.length / 2);
            body.flush();
            throw new IOException("answer cut short");
        }
        if (!answer.equals("range") && !answer.equals("full")) {
            // Any answer other than range, full or cut is parsed as a status code and sent with no
            // body.
            exchange.sendResponseHeaders(Integer.parseInt(answer), -1);
            exchange.close();
            return;
        }
        // Stripping non-digits turns "bytes=100000-" into 100000. "full", or a request with no
        // header, starts at 0.
        int from = answer.equals("range") && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        if (from > 0) {
            // For example, a start of 100000 gives "bytes 100000-199999/200000" and a 206 with
            // 100,000 bytes.
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (apk.length - 1) + "/" + apk.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
        // Flushing sends the headers before the hold, so the client already knows the total length
        // while the body waits.
        body.flush();
        try {
            hold.await();
        } catch (InterruptedException exception) {
            throw new IOException(exception);
        }
        body.write(apk, from, apk.length - from);
        exchange.close();
    }

    String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    @Override
    public void close() {
        // The hold is released before stopping, so no handler stays blocked on it; stop(0) does
        // not wait for exchanges to finish.
        hold.countDown();
        server.stop(0);
    }

    /**
     * setup runs the activity through create, start and resume. The file name is always game.apk
     * and the version name is always 3.7.
     */
    static ActivityController<MainActivity> launch(String downloadUrl, String expectedSha256) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("downloadUrl", downloadUrl)
            .putExtra("apkFileName", "game.apk")
            .putExtra("expectedSha256", expectedSha256)
            .putExtra("versionName", "3.7");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String status(Activity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * Uses the same directory rule as UpdateFileProvider.openFile, so tests see the files the
     * provider serves.
     */
    static File updateFile(String name) {
        Application app = RuntimeEnvironment.getApplication();
        File directory = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(directory == null ? app.getCacheDir() : directory, name);
    }

    static byte[] read(Uri uri) throws IOException {
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * Idles the main looper before the first check, between polls every 20 ms, and after success,
     * so posted status updates have been applied when the caller reads them. It fails with "timed
     * out" after 60 seconds.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000L;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
