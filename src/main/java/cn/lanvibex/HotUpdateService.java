/*
 * Foreground service that shows one ongoing notification and refreshes it every half second from
 * HotUpdateInstaller.getProgress on the main thread. The installer starts it before its worker
 * begins and stops it when the newest task ends; the service itself only polls. The phases are
 * mapped onto a single 0 to 100 bar.
 */
package cn.lanvibex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONObject;

public class HotUpdateService extends Service {
    private static final String CHANNEL_ID = "hot_update";
    private static final int NOTIFICATION_ID = 1213158485;
    private static final long UPDATE_INTERVAL_MS = 500;

    // download 0~50%, extract 50~99%, retain 99~100%
    private static final double DOWNLOAD_WEIGHT = 0.50;
    /**
     * The weights sum to 1.0; each phase's own ratio is scaled by its weight and offset by the
     * weights of the phases before it.
     */
    private static final double EXTRACT_WEIGHT = 0.49;
    private static final double RETAIN_WEIGHT = 0.01;

    private NotificationManager notificationManager;
    private Notification.Builder notifBuilder;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tied to the main looper, so notification updates run one at a time on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        notifBuilder = createBuilder();
        notifBuilder.setContentTitle("正在更新")
            .setContentText("准备中...")
            .setProgress(100, 0, true);

        Notification notification = notifBuilder.build();
        // A service started with startForegroundService must call startForeground promptly; from
        // Android 14 the call also names a service type, here data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // Starts the poll loop; updateRunnable reschedules itself until onDestroy removes it.
        handler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; the installer decides when it
        // runs.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, so binding is refused.
        return null;
    }

    @Override
    public void onDestroy() {
        // Without this the self-posting runnable would keep updating the notification after the
        // service stops.
        handler.removeCallbacks(updateRunnable);
        super.onDestroy();
    }

    // ---- Notification ----

    private void createNotificationChannel() {
        // Channels exist only from Android O; low importance shows the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "游戏更新", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("正在下载游戏更新");
            channel.setSound(null, null);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification.Builder createBuilder() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        // PendingIntent to bring app to foreground
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification brings an already running activity to the front instead of
        // stacking a new one.
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The immutable flag exists from Android M and is required from Android S.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pending = PendingIntent.getActivity(this, 0, launchIntent, flags);
            builder.setContentIntent(pending);
        }

        // An ongoing notification cannot be swiped away, and only-alert-once keeps the repeated
        // notify calls silent after the first.
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true);
    }

    /**
     * Uses decimal units: 999,999 bytes gives "1000 KB" and 1,500,000 gives "1.5 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1_000_000) {
            return String.format("%.0f KB", bytes / 1_000.0);
        }
        return String.format("%.1f MB", bytes / 1_000_000.0);
    }

    // ---- Update loop ----

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateNotification();
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    private void updateNotification() {
        try {
            String json = HotUpdateInstaller.getProgress();
            JSONObject obj = new JSONObject(json);
            String phase = obj.optString("phase", "idle");
            long downloaded = obj.optLong("downloadedBytes", 0);
            long total = obj.optLong("totalBytes", 0);

            String title;
            String text;
            int progress;
            boolean indeterminate = false;

            switch (phase) {
                case "download":
                    // An unknown total shows 0%; e.g. 30 of 60 MB gives 0.5 x 0.5 x 100 = 25%.
                    double downloadRatio = total > 0 ? (double) downloaded / total : 0;
                    progress = (int) (downloadRatio * DOWNLOAD_WEIGHT * 100);
                    title = "正在更新 " + progress + "%";
                    text = "下载中 " + formatBytes(downloaded) + " / " + formatBytes(total);
                    break;

                case "extract":
                    double extractRatio = total > 0 ? (double) downloaded / total : 0;
                    // Half the extraction done gives (0.50 + 0.5 x 0.49) x 100 = 74.5, cast down
                    // to 74.
                    progress = (int) ((DOWNLOAD_WEIGHT + extractRatio * EXTRACT_WEIGHT) * 100);
                    title = "正在更新 " + progress + "%";
                    text = "解压中，请勿退出";
                    break;

                case "retain":
                    // An empty total counts as finished, which puts the bar at the end of the
                    // retain band.
                    double retainRatio = total > 0 ? (double) downloaded / total : 1.0;
                    progress = (int) ((DOWNLOAD_WEIGHT + EXTRACT_WEIGHT + retainRatio * RETAIN_WEIGHT) * 100);
                    title = "正在更新 " + progress + "%";
                    text = "整理文件中";
                    break;

                case "done":
                    progress = 100;
                    title = "更新完成";
                    text = "即将重启游戏";
                    break;

                // Also covers "idle" and "error", so an error shows the same indeterminate
                // preparing state.
                default:
                    title = "正在更新";
                    text = "准备中...";
                    indeterminate = true;
                    progress = 0;
                    break;
            }

            notifBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(100, progress, indeterminate);

            // Reusing the same ID replaces the foreground notification in place.
            notificationManager.notify(NOTIFICATION_ID, notifBuilder.build());
        } catch (Exception e) {
            // Ignored; the next tick tries again
        }
    }
}
