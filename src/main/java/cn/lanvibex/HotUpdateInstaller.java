/*
 * Downloads an update archive over HTTP from a list of CDN hosts, unpacks it through a native
 * library into an output directory, then, for each path the extractor reports, links or copies the
 * file from a backup directory when it exists there and is absent from the output. startTask runs
 * all of this on one background thread and starts a notification service for its duration, while
 * getProgress lets any thread poll the shared volatile state as JSON. The partial download sits
 * beside the output directory, so a repeated call with the same URL path resumes it. A marker file
 * in the output directory makes later calls finish at once. pauseTask and resumeTask stall and
 * release only the download loop.
 */
package cn.lanvibex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotUpdateInstaller {
    static {
        // Provides the three native methods below; a load failure throws when the class is first
        // initialised.
        System.loadLibrary("hot_update_jni");
    }

    /**
     * startTask reads the result as null, an "ERROR:"-prefixed message, or newline-separated paths
     * relative to outputDir.
     */
    private static native String nativeExtractTarZst(String archivePath, String outputDir);
    /**
     * These counters are read by getProgress only while phase is "extract".
     */
    private static native long nativeGetExtractedBytes();
    private static native long nativeGetTotalCompressedSize();

    private static final int CONNECT_TIMEOUT = 30000; // 30s
    private static final int READ_TIMEOUT = 30000;    // 30s
    private static final int BUFFER_SIZE = 512 * 1024; // 512KB

    /**
     * Written by the worker thread and read from other threads by getProgress; phase starts at
     * "idle" and moves through "download", "extract", optionally "retain", then "done" or "error".
     */
    private static volatile String phase = "idle";
    private static volatile long downloadedBytes = 0;
    private static volatile long totalBytes = 0;
    private static volatile String errorMsg = "";
    /**
     * Incremented for each started task, so only the newest worker stops the notification service.
     */
    private static volatile int taskId = 0;
    /**
     * Checked after every buffer written; while it is true the download loop waits on pauseLock.
     */
    private static volatile boolean paused = false;
    private static final Object pauseLock = new Object();
    /**
     * The current worker; startTask interrupts it, and the replacement joins it before touching
     * any file.
     */
    private static volatile Thread workerThread;
    /**
     * Counts for the retain step, reported by getProgress in place of byte counts.
     */
    private static volatile int retainDone = 0;
    private static volatile int retainTotal = 0;

    /**
     * Returns at once. cdnHostsJson is a JSON array of host names, urlPath is appended right after
     * each host, outputDir is wiped before extraction, and a null or empty backupDir skips the
     * retain step.
     */
    public static void startTask(String cdnHostsJson, String urlPath, String outputDir, String backupDir) {
        // Interrupt previous worker if running
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
        }

        // 预检：.extract_done marker 存在则直接跳过
        File marker = new File(outputDir, ".extract_done");
        // The previous worker has already been interrupted here, but no new worker or service is
        // started.
        if (marker.exists()) {
            Log.i("HotUpdateInstaller", "Found .extract_done, skipping download+extract");
            phase = "done";
            return;
        }

        // Taken on the caller's thread, so the finally block can tell whether a newer call has
        // replaced this task.
        int myTaskId = ++taskId;
        paused = false;
        // Captured before workerThread is reassigned, so the new worker can join the old one.
        Thread previous = workerThread;

        // Start notification service before worker thread
        startService();

        workerThread = new Thread(() -> {
            File outDir = new File(outputDir);
            try {
                // If this worker is itself replaced while waiting, join throws
                // InterruptedException, and the catch below exits silently.
                if (previous != null) previous.join(); // the interrupted worker lets go of the files first
                // Reset on the worker thread, so until this point a poll still sees the previous
                // task's values.
                phase = "download";
                downloadedBytes = 0;
                totalBytes = 0;
                errorMsg = "";
                retainTotal = 0;
                retainDone = 0;

                // Parse CDN hosts
                JSONArray hostsArray = new JSONArray(cdnHostsJson);
                // An empty array gives no hosts, and downloadWithCdnFallback then fails with only
                // the "All CDN failed: " prefix.
                String[] hosts = new String[hostsArray.length()];
                for (int i = 0; i < hostsArray.length(); i++) {
                    hosts[i] = hostsArray.getString(i);
                }

                // Clean output dir
                if (outDir.exists()) {
                    // Removes the marker as well, so the archive extracts into an empty tree.
                    deleteRecursive(outDir);
                }
                outDir.mkdirs();

                // Download to temp file first
                File parentDir = outDir.getParentFile();
                // Kept in outputDir's parent, outside the wiped tree, so a partial download
                // survives into a new task.
                File tmpFile = new File(parentDir, "hot_update_download.tmp");

                // Check if URL changed
                File urlFile = new File(parentDir, "hot_update_download.url");
                // Records which URL path the .tmp belongs to; a .tmp is kept for a Range resume
                // only when the path matches, and read errors are ignored.
                String lastUrl = "";
                if (urlFile.exists()) {
                    try {
                        lastUrl = new String(java.nio.file.Files.readAllBytes(urlFile.toPath())).trim();
                    } catch (Throwable e) {}
                }
                if (!urlPath.equals(lastUrl) && tmpFile.exists()) {
                    Log.i("HotUpdateInstaller", "URL changed, deleting stale .tmp");
                    tmpFile.delete();
                }
                // Save current URL
                try {
                    // Written before downloading, so even an interrupted attempt records the path
                    // of its .tmp.
                    java.nio.file.Files.write(urlFile.toPath(), urlPath.getBytes());
                } catch (Throwable e) {}

                // On failure errorMsg is already set, and whatever partial .tmp the last host
                // produced is left on disk.
                boolean downloaded = downloadWithCdnFallback(hosts, urlPath, tmpFile);
                if (!downloaded) {
                    phase = "error";
                    return;
                }

                Log.i("HotUpdateInstaller", "Download done, size=" + tmpFile.length() + ", starting extract");

                // Extract via JNI
                phase = "extract";
                // Blocks until extraction ends; meanwhile getProgress reads the native counters.
                String extractResult = nativeExtractTarZst(tmpFile.getAbsolutePath(), outputDir);
                if (extractResult == null) {
                    errorMsg = "nativeExtractTarZst returned null";
                    tmpFile.delete();
                    phase = "error";
                    return;
                }
                if (extractResult.startsWith("ERROR:")) {
                    // Drops the six-character "ERROR:" prefix.
                    errorMsg = extractResult.substring(6);
                    // 仅真正的 .tmp 损坏才删除 .tmp，其他错误保留
                    if (isArchiveCorruption(errorMsg)) {
                        Log.w("HotUpdateInstaller", "Archive corrupted, deleting .tmp for re-download");
                        tmpFile.delete();
                    }
                    phase = "error";
                    return;
                }

                // Parse extracted file list
                List<String> newFiles = new ArrayList<>();
                // An empty result means there is nothing to retain; empty lines are skipped.
                if (!extractResult.isEmpty()) {
                    String[] lines = extractResult.split("\n");
                    for (String line : lines) {
                        if (!line.isEmpty()) {
                            newFiles.add(line);
                        }
                    }
                }

                // Process backup/retain files
                if (backupDir != null && !backupDir.isEmpty() && !newFiles.isEmpty()) {
                    phase = "retain";
                    File bkDir = new File(backupDir);
                    processRetainFiles(newFiles, bkDir, outDir);
                }

                // Write marker after retain step
                marker.createNewFile();
                Log.i("HotUpdateInstaller", "Wrote .extract_done marker");

                phase = "done";
            } catch (Throwable e) {
                if (e instanceof InterruptedException) return; // replaced by a newer task, which owns the state now
                // Any other failure (bad JSON, I/O, native errors) ends the task with its message,
                // or its class name when it has none.
                errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Log.e("HotUpdateInstaller", "Task failed", e);
                phase = "error";
            } finally {
                // A replaced worker skips this, so it cannot stop the service the newer task
                // started.
                if (myTaskId == taskId) {
                    stopService();
                }
            }
        });
        workerThread.start();
    }

    /**
     * downloadedBytes and totalBytes change meaning with phase: bytes while downloading, the
     * native counters while extracting, file counts while retaining.
     */
    public static String getProgress() {
        try {
            JSONObject json = new JSONObject();
            json.put("phase", phase);

            if ("extract".equals(phase)) {
                json.put("downloadedBytes", nativeGetExtractedBytes());
                json.put("totalBytes", nativeGetTotalCompressedSize());
            } else if ("retain".equals(phase)) {
                json.put("downloadedBytes", retainDone);
                json.put("totalBytes", retainTotal);
            } else {
                json.put("downloadedBytes", downloadedBytes);
                json.put("totalBytes", totalBytes);
            }

            json.put("errorMsg", errorMsg);
            return json.toString();
        } catch (Exception e) {
            // A fixed snapshot with the same keys, so callers can still parse the result.
            return "{\"phase\":\"error\",\"downloadedBytes\":0,\"totalBytes\":0,\"errorMsg\":\"getProgress failed\"}";
        }
    }

    // -------- Helpers --------

    private static void startService() {
        // Any failure is only logged; the task still runs, just without the notification.
        try {
            Context context = Cocos2dxActivity.getContext();
            Intent intent = new Intent(context, HotUpdateService.class);
            // From Android O the started service must call startForeground promptly, which
            // HotUpdateService does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            Log.w("HotUpdateInstaller", "startService failed: " + e.getMessage());
        }
    }

    /**
     * Called only from the newest worker's finally block; failures are logged and ignored.
     */
    private static void stopService() {
        try {
            Context context = Cocos2dxActivity.getContext();
            Intent intent = new Intent(context, HotUpdateService.class);
            context.stopService(intent);
        } catch (Throwable e) {
            Log.w("HotUpdateInstaller", "stopService failed: " + e.getMessage());
        }
    }

    /**
     * 判断错误信息是否表示真正的 .tmp 格式损坏。
     * 仅 ZSTD error / Unexpected EOF / Cannot open file 时删除 .tmp。
     * 其他错误保留 .tmp。
     */
    private static boolean isArchiveCorruption(String err) {
        // A null message counts as corruption, so the .tmp is deleted.
        if (err == null) return true;
        return err.contains("ZSTD error")
            || err.contains("Unexpected EOF")
            || err.contains("Cannot open file");
    }

    /**
     * 对列表中的每个文件：若 backupDir 中存在且 extractDir 中尚不存在，
     * 则从 backupDir 硬链接到 extractDir（失败时复制）。
     */
    private static void processRetainFiles(List<String> newFiles, File backupDir, File extractDir) {
        // retainDone rises once per path, whether it is skipped, linked, copied or failed, so it
        // ends equal to retainTotal.
        retainTotal = newFiles.size();
        retainDone = 0;
        for (String fileName : newFiles) {
            File srcFile = new File(backupDir, fileName);
            File dstFile = new File(extractDir, fileName);

            if (!srcFile.exists() || dstFile.exists()) {
                // 旧包中不存在 → 新文件，不需要创建硬链接
                // 新包中已存在 → 不需要覆盖
                retainDone++;
                continue;
            }

            // 确保目标目录存在
            dstFile.getParentFile().mkdirs();

            // 创建硬链接（不比较文件内容）
            java.nio.file.Path srcPath = srcFile.toPath();
            java.nio.file.Path dstPath = dstFile.toPath();
            try {
                // A hard link shares the backup file's storage, so no data is copied; links cannot
                // cross file systems, hence the copy fallback.
                java.nio.file.Files.createLink(dstPath, srcPath);
            } catch (Throwable linkErr) {
                // 硬链接失败时降级为复制
                try {
                    java.nio.file.Files.copy(srcPath, dstPath,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (Throwable copyErr) {
                    // The path still counts as done, and the task continues without it.
                    Log.e("HotUpdateInstaller", "retain failed: " + fileName + " - " + copyErr.getMessage());
                }
            }
            retainDone++;
        }
    }

    /**
     * Deletes children before their directory, since a non-empty directory cannot be deleted;
     * delete results are not checked.
     */
    private static void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        dir.delete();
    }

    /**
     * 从多个 CDN host 下载文件，静默切换 + 每个 CDN 多次重试。
     * 原理：.tmp 文件大小 = 完成度。下载中间断开但文件有增长 → 重试计数清零并续传。
     * 文件无增长 → 消耗一次重试。每个 CDN 最多连续 MAX_RETRIES_NO_PROGRESS 次无进度重试。
     */
    private static final int MAX_RETRIES_NO_PROGRESS = 3;

    /**
     * Returns true once any host completes downloadFile, or false after every host runs out of
     * attempts, with errorMsg naming each host's last error; throws InterruptedException when the
     * worker has been replaced.
     */
    private static boolean downloadWithCdnFallback(String[] hosts, String urlPath, File outFile) throws InterruptedException {
        StringBuilder allErrors = new StringBuilder();
        for (int h = 0; h < hosts.length; h++) {
            // Clean partial file when switching CDN host
            if (h > 0 && outFile.exists()) {
                // Only the first host may resume a .tmp from an earlier attempt; each later host
                // starts from byte zero.
                outFile.delete();
            }
            String url = "http://" + hosts[h] + urlPath;

            // Per-host: file-size-aware retry
            String lastErr = "";
            for (int retry = 0; retry < MAX_RETRIES_NO_PROGRESS; retry++) {
                // Compared with the size after a failure, this shows whether the attempt made
                // progress.
                long prevSize = outFile.exists() ? outFile.length() : 0;

                try {
                    downloadFile(url, outFile);
                    return true;
                } catch (Exception e) {
                    // The interrupt flag is also checked, so any exception raised after an
                    // interrupt ends the task instead of being retried.
                    if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException(); // a newer task took over: no retry
                    }
                    lastErr = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    long curSize = outFile.exists() ? outFile.length() : 0;

                    if (curSize > prevSize) {
                        // 文件有增长 → 重试计数清零，继续续传
                        retry = -1;
                        continue;
                    }
                    // 无增長 → 正常重试计数
                }
            }

            // Reached after three attempts in a row with no growth.
            Log.w("HotUpdateInstaller", "CDN " + hosts[h] + " failed: " + lastErr);
            if (allErrors.length() > 0) allErrors.append("; ");
            allErrors.append(hosts[h]).append(": ").append(lastErr);
        }
        errorMsg = "All CDN failed: " + allErrors.toString();
        return false;
    }

    /**
     * Download with HTTP Range resume support.
     * Continues from existing file size if partial. Writes via RandomAccessFile.
     */
    private static void downloadFile(String urlStr, File outFile) throws Exception {
        // A .tmp from an earlier attempt sets the resume offset; a size of zero sends no Range
        // header.
        long existingSize = outFile.exists() ? outFile.length() : 0;

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        if (existingSize > 0) {
            conn.setRequestProperty("Range", "bytes=" + existingSize + "-");
        }

        conn.connect();
        // With a Range header a server may answer 206 with the remainder, 200 with the whole file,
        // or 416.
        int code = conn.getResponseCode();

        boolean isResume = (code == HttpURLConnection.HTTP_PARTIAL);
        if (code == 416) {
            // Range Not Satisfiable: treat file as complete
            conn.disconnect();
            // The existing file counts as both done and total, e.g. 50 MB on disk reports 50 of 50
            // MB.
            totalBytes = existingSize;
            downloadedBytes = existingSize;
            return;
        }
        // Any other status is a failed attempt, which the caller may retry.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }

        // This is -1 when the server sends no length.
        long contentLength = conn.getContentLengthLong();
        if (isResume) {
            // A 206 body holds only the rest, e.g. 40 MB on disk plus a 60 MB body gives a 100 MB
            // total.
            totalBytes = existingSize + contentLength;
            downloadedBytes = existingSize;
        } else {
            // An unknown length shows as 0, which the notification treats as having no ratio.
            totalBytes = contentLength > 0 ? contentLength : 0;
            downloadedBytes = 0;
            // A 200 reply carries the whole file even when a Range was sent, so writing restarts
            // at offset 0.
            existingSize = 0; // Fresh start
        }

        try (InputStream in = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
             RandomAccessFile raf = new RandomAccessFile(outFile, "rw")) {

            if (!isResume) {
                raf.setLength(0); // Truncate
            }
            // Appends after the kept bytes on resume, otherwise starts at 0.
            raf.seek(existingSize);

            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) {
                // Checked per buffer, so an interrupt from startTask stops the copy after at most
                // one more read.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                raf.write(buf, 0, len);
                // Only the worker thread writes this field; other threads only read it.
                downloadedBytes += len;

                // Check pause state
                if (paused) {
                    synchronized (pauseLock) {
                        while (paused) {
                            pauseLock.wait();
                        }
                    }
                }
            }
        } finally {
            // Runs after the streams close, on success, error or interrupt.
            conn.disconnect();
        }
    }

    public static void pauseTask() {
        // Takes effect at the next buffer in downloadFile; extract and retain ignore it.
        paused = true;
    }

    public static void resumeTask() {
        // The flag is cleared before notifyAll, so a woken worker sees false and leaves its wait
        // loop.
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }
}
