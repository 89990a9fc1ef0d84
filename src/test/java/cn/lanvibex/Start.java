/*
 * Replays the calls file line by line. Blank lines and lines starting with # are skipped. A wait
 * line sleeps in real time while advancing the main looper in 100 ms steps. Each other line is
 * resolved by invoke to a public static method and called, and its result or exception is printed.
 * After each call, idle runs due looper tasks, builds or destroys HotUpdateService the way the app
 * asks, and prints the notification whenever it changes.
 */
package cn.lanvibex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: launches the app on Robolectric as Android would, then plays the game's JS. It reads
 * the calls file named by -Dcalls (one call a line: class, method, arguments, tab-separated;
 * "wait MS" lets that long pass) and invokes the public static methods, printing each result and
 * every log line. Not a test: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Every Android log line goes to standard output as it is written.
        ShadowLog.stream = System.out;
        File disk = new File(".");
        int block = ShadowStatFs.BLOCK_SIZE;
        // Gives the emulated data directory the real disk's sizes, counted in ShadowStatFs blocks,
        // so free-space queries report the host disk.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / block),
                (int) (disk.getFreeSpace() / block), (int) (disk.getUsableSpace() / block));
        Robolectric.setupActivity(AppActivity.class);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of -1 keeps trailing empty fields, so "Tools\tsetClipboard\t" still passes
            // an empty string as its argument.
            String[] call = line.split("\t", -1);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (call[0].equals("wait")) {
                // Rounds up to whole 100 ms steps: wait 250 runs three steps, 300 ms in all.
                for (long ms = Long.parseLong(call[1]); ms > 0; ms -= 100) {
                    Thread.sleep(100);
                    idle(Duration.ofMillis(100));
                }
                continue;
            }
            System.out.println("> " + String.join(" ", call));
            try {
                System.out.println("= " + invoke(call));
            } catch (Exception e) {
                // Unwraps InvocationTargetException so the called method's own exception is
                // printed.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Duration.ZERO runs only tasks that are already due, such as those the call just
            // posted.
            idle(Duration.ZERO);
        }
    }

    /**
     * Picks the first public method of cn.lanvibex.<class> with the given name and argument count.
     * Parameters of type int are parsed; every other argument is passed as a String. invoke passes
     * a null receiver, so only static methods can succeed. Among overloads with the same count,
     * the one found first by getMethods is used.
     */
    private static Object invoke(String[] call) throws Exception {
        String[] args = Arrays.copyOfRange(call, 2, call.length);
        for (Method method : Class.forName("cn.lanvibex." + call[0]).getMethods()) {
            if (method.getName().equals(call[1]) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(args[i]) : args[i];
                }
                return method.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(call[0] + "." + call[1] + " with " + args.length + " arguments");
    }

    /**
     * The running update service, or null when none is running.
     */
    private static ServiceController<HotUpdateService> service;
    /**
     * The last notification printed, so that only changes are printed.
     */
    private static String notification = "";

    /**
     * Runs the main looper and, as Android would, the service that the app starts and stops,
     * printing its notification when it changes.
     */
    private static void idle(Duration duration) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication app = shadowOf(application);
        // Each start request builds and creates a new service; if several are pending, only the
        // last one is kept.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            service = Robolectric.buildService(HotUpdateService.class, intent).create();
        }
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Notification shown : shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Title and text joined with " | " give the line that is compared with the last one
            // printed.
            String text = shown.extras.getString(Notification.EXTRA_TITLE) + " | " + shown.extras.getString(Notification.EXTRA_TEXT);
            if (!text.equals(notification)) {
                System.out.println("notification: " + (notification = text));
            }
        }
        // A stop request destroys the service built above and forgets it.
        if (app.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }
}
