/*
 * Drives HotUpdateInstaller against a local HttpServer that serves the byte array body for any
 * path. The server records each Range header and resumes from its offset. It can also fail its
 * first response after cutAt bytes, or hold the second half of the body until the gate latch
 * opens. Each test starts a task with a closed port listed first, waits on the installer's worker
 * thread and then checks the progress JSON, the files under out, the Range requests seen and, in
 * one test, HotUpdateService's notification.
 */
package cn.lanvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private byte[] body;
    private int cutAt;                 // the first response stops after this many bytes
    private CountDownLatch gate;       // when set, the body's second half waits for it
    /**
     * One entry per request, with "null" where no Range was sent; copy-on-write because server
     * threads add entries while the test thread reads them.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * src holds what goes into the archive, out is where the update installs (not created in
     * advance) and backup holds files the update may retain.
     */
    private File src, out, backup;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupActivity(AppActivity.class);
        src = temp.newFolder("src");
        out = new File(temp.getRoot(), "out");
        backup = temp.newFolder("backup");
        // Port 0 lets the system pick a free port, which the tests read back with
        // server.getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Stripping every non-digit from an open-ended header such as "bytes=100000-" leaves
            // the start offset, 100000.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            boolean cut = ranges.size() == 1 && cutAt > 0; // sent chunked, so that the cut shows
            // A range request gets 206 with the remaining length; a length of 0 makes the response
            // chunked.
            exchange.sendResponseHeaders(range == null ? 200 : 206, cut ? 0 : body.length - from);
            OutputStream os = exchange.getResponseBody();
            // With a gate, the first write stops midway between from and the end, rounded up: from
            // 0 with 2,000,001 bytes gives 1,000,001. Without a gate, half is the full length and
            // the second write is empty.
            int half = gate != null ? (from + body.length + 1) / 2 : body.length;
            // Sends from the requested offset up to the cut or to the half; with cutAt 100000 and
            // no Range this is bytes 0 to 99,999.
            os.write(body, from, (cut ? cutAt : half) - from);
            os.flush();
            // Throwing ends the exchange before the final chunk, so the client sees a short body
            // and has to come back with a Range.
            if (cut) throw new IOException("cut off");
            try {
                // Holds this server thread until the test counts the gate down.
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            os.write(body, half, body.length - half);
            os.close();
        });
        server.setExecutor(Executors.newCachedThreadPool()); // a held download blocks no other request
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void write(String path, String text) throws Exception {
        File file = new File(src, path);
        // Creates parent folders for nested paths such as "b/c".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A .tar.zst of the given files under src, made with GNU tar. */
    private byte[] archive(String... tarArgs) throws Exception {
        File archive = new File(temp.getRoot(), "update.tar.zst");
        // Removed first so each call produces a fresh archive.
        archive.delete();
        // -C src makes the entry names relative to src. tarArgs are appended as given, so they may
        // carry options such as --format or --transform as well as names. GNU tar with zstd
        // support must be on the PATH.
        ProcessBuilder tar = new ProcessBuilder("tar", "--zstd", "-cf", archive.getPath(), "-C", src.getPath());
        tar.command().addAll(List.of(tarArgs));
        assertEquals(0, tar.inheritIO().start().waitFor());
        return Files.readAllBytes(archive.toPath());
    }

    private static int closedPort() throws Exception {
        // Binding port 0 reserves a free port, and closing the socket leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts an update from two hosts: a closed port, then the given one. */
    private void start(int port) throws Exception {
        // A JSON array of two hosts. The first always fails to connect, so every successful test
        // also shows the installer moving on to the next host.
        String hosts = "[\"127.0.0.1:" + closedPort() + "\",\"127.0.0.1:" + port + "\"]";
        HotUpdateInstaller.startTask(hosts, "/update.tar.zst", out.getPath(), backup.getPath());
    }

    private static JSONObject progress() throws Exception {
        return new JSONObject(HotUpdateInstaller.getProgress());
    }

    /** Waits for the update's worker to end, then answers its progress. */
    private static JSONObject finish() throws Exception {
        // The worker thread is a private static field, read here by reflection; join gives up
        // after 15 s, and the progress is read either way.
        Thread worker = ReflectionHelpers.getStaticField(HotUpdateInstaller.class, "workerThread");
        worker.join(15_000);
        return progress();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fullUpdateFallsBackToTheNextHostExtractsAndRetains() throws Exception {
        write("new.txt", "new");
        // keep.txt goes into the archive as a hard link to new.txt. The test still expects
        // out/keep.txt to be the very file in backup, holding "kept", rather than the archive's
        // content.
        Files.createLink(new File(src, "keep.txt").toPath(), new File(src, "new.txt").toPath());
        Files.write(new File(backup, "keep.txt").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        body = archive("new.txt", "keep.txt");

        start(server.getAddress().getPort());
        JSONObject progress = finish();

        assertEquals(progress.toString(), "done", progress.getString("phase"));
        assertEquals("new", read(new File(out, "new.txt")));
        assertEquals("kept", read(new File(out, "keep.txt")));
        assertTrue(Files.isSameFile(new File(backup, "keep.txt").toPath(), new File(out, "keep.txt").toPath()));
        // A successful install leaves this marker; markerSkipsTheUpdate shows that a marker
        // already present skips the whole update.
        assertTrue(new File(out, ".extract_done").exists());
    }

    @Test
    public void longNamesOfEachTarFormatLandInPlace() throws Exception {
        // 60 + 1 + 60 + 1 + 8 = 130 characters, longer than the 100-byte name field of a tar
        // header. GNU format stores such a name in an extra long-name entry, pax in an extended
        // header, and ustar splits it into prefix and name.
        String path = "d".repeat(60) + "/" + "e".repeat(60) + "/long.txt";
        write(path, "long");
        for (String format : new String[] {"gnu", "posix", "ustar"}) {
            body = archive("--format=" + format, path);
            start(server.getAddress().getPort());
            assertEquals(format, "done", finish().getString("phase"));
            assertEquals(format, "long", read(new File(out, path)));
        }
    }

    /** Writes a file of random bytes under src. */
    private byte[] random(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so the bytes are the same on every run. Random bytes barely
        // compress, so the archive is about as large as the file.
        new Random(size).nextBytes(data);
        Files.write(new File(src, path).toPath(), data);
        return data;
    }

    /** Starts an update of a 2 MB file whose download stops halfway until the gate opens. */
    private void startHeldHalfway() throws Exception {
        random("big.bin", 2_000_000);
        body = archive("big.bin");
        gate = new CountDownLatch(1);
        // The caller then polls until a request has arrived and downloadedBytes reaches (length +
        // 1) / 2. That is the server's half when no Range is sent, the most it sends before the
        // gate opens.
        start(server.getAddress().getPort());
        while (ranges.isEmpty() || progress().getLong("downloadedBytes") < (body.length + 1) / 2) Thread.sleep(10);
    }

    @Test
    public void cutDownloadResumesWithRange() throws Exception {
        byte[] data = random("big.bin", 300_000);
        body = archive("big.bin");
        // The first response stops after 100,000 bytes, so the resumed request must ask for
        // bytes=100000- and the extracted file must still match the data byte for byte.
        cutAt = 100_000;

        start(server.getAddress().getPort());

        JSONObject progress = finish();
        assertEquals(progress.toString(), "done", progress.getString("phase"));
        // The closed port never reaches the server, so only two requests are listed: the first
        // without a Range and the resumed one.
        assertEquals(List.of("null", "bytes=100000-"), ranges);
        assertArrayEquals(data, Files.readAllBytes(new File(out, "big.bin").toPath()));
    }

    @Test
    public void markerSkipsTheUpdate() throws Exception {
        out.mkdirs();
        new File(out, ".extract_done").createNewFile();

        start(server.getAddress().getPort());

        // Read right after startTask returns, with no waiting on a worker: an existing marker
        // already reports done.
        assertEquals("done", progress().getString("phase"));
        Thread.sleep(200);
        // The wait gives a late download a chance to appear; none must reach the server.
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void archiveErrorsDeleteTheDownloadOnlyWhenItIsCorrupt() throws Exception {
        File tmp = new File(temp.getRoot(), "hot_update_download.tmp");
        write("a", "file");
        write("b/c", "under a file");
        random("big.bin", 300_000);
        // --transform renames b/c to a/c, so extraction needs a directory named a after a file
        // named a was written. The archive itself is valid.
        byte[] clash = archive("a", "b/c", "--transform=s,^b,a,");
        byte[] big = archive("a", "big.bin");
        // Each case gives the body, the expected part of errorMsg and whether the download file
        // must still exist afterwards. Corrupt data (not zstd, cut in half) expects the file
        // deleted; a valid archive that fails to extract expects it kept.
        Object[][] cases = {
            {"not zstd at all".getBytes(StandardCharsets.UTF_8), "ZSTD error", false},
            {Arrays.copyOf(big, big.length / 2), "Unexpected EOF", false},
            {clash, "Cannot create file", true},
        };
        for (Object[] c : cases) {
            body = (byte[]) c[0];
            start(server.getAddress().getPort());
            JSONObject progress = finish();
            assertEquals("error", progress.getString("phase"));
            assertTrue(progress.toString(), progress.getString("errorMsg").contains((String) c[1]));
            assertEquals(c[1].toString(), c[2], tmp.exists());
            // Removed so the next case starts without a leftover download.
            tmp.delete();
        }

        // With both hosts closed, the error reports that all hosts failed.
        start(closedPort());
        JSONObject progress = finish();
        assertEquals("error", progress.getString("phase"));
        assertTrue(progress.getString("errorMsg").startsWith("All CDN failed"));
    }

    @Test
    public void pauseHoldsTheDownloadAndResumeFinishesIt() throws Exception {
        startHeldHalfway();
        // Paused while the server holds the second half; opening the gate next offers the worker
        // more bytes, which it must not take while paused.
        HotUpdateInstaller.pauseTask();
        gate.countDown();
        Thread.sleep(500);
        long held = progress().getLong("downloadedBytes");
        Thread.sleep(300);

        assertEquals("download", progress().getString("phase"));
        // downloadedBytes has not moved in 300 ms, and the phase is still download.
        assertEquals(held, progress().getLong("downloadedBytes"));
        assertTrue(held < body.length);
        HotUpdateInstaller.resumeTask();
        assertEquals("done", finish().getString("phase"));
    }

    @Test
    public void aNewTaskWaitsUntilTheOldWorkerHasStopped() throws Exception {
        startHeldHalfway();
        // A second task is started while the first worker is blocked inside the held download.
        start(server.getAddress().getPort());
        Thread.sleep(300);
        assertEquals(1, ranges.size()); // the old worker still holds the download

        gate.countDown();
        assertEquals("done", finish().getString("phase"));
        // Exactly two requests: the held one and the new task's, with no retry from the old
        // worker.
        assertEquals(2, ranges.size()); // the old worker did not retry beside the new one
        assertTrue(new File(out, "big.bin").exists());
    }

    @Test
    public void serviceNotificationFollowsTheProgress() throws Exception {
        startHeldHalfway();
        Robolectric.buildService(HotUpdateService.class).create();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        // Advances the main looper by 500 ms so that the service's posted notification updates
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bundle shown = shadowOf(manager).getAllNotifications().get(0).extras;
        // Half of the download shows as 25% in the title ("Updating 25%"), so the title's
        // percentage is not the download fraction alone. The text reads "Downloading 1.0 MB / 2.0
        // MB".
        assertEquals("正在更新 25%", shown.getString(Notification.EXTRA_TITLE));
        assertEquals("下载中 1.0 MB / 2.0 MB", shown.getString(Notification.EXTRA_TEXT));

        gate.countDown();
        assertEquals("done", finish().getString("phase"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shown = shadowOf(manager).getAllNotifications().get(0).extras;
        // Once the phase is done, the notification reads "Update complete" and "Game restarting
        // soon".
        assertEquals("更新完成", shown.getString(Notification.EXTRA_TITLE));
        assertEquals("即将重启游戏", shown.getString(Notification.EXTRA_TEXT));
    }
}
