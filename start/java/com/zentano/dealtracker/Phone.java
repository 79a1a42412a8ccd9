package com.zentano.dealtracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import dealserver.DealServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start: runs the app in Robolectric from its launcher activity against the
 * stand-in deal server, doing a phone's part and no more (a device id, the user's yes to exact
 * alarms and notifications, an alarm fired once as much of the phone's time has passed since it
 * was set as the app asked for, the main looper moved on).
 * Optional steps, split by "|", then act as a user: tap:ID_OR_TEXT (or a picture's drawable name,
 * or CLASS#N, the N-th shown view of that class from 0), type:ID=TEXT (a date picker takes Y-M-D),
 * menu:ID, back, wait:SECONDS, notification:TITLE, broadcast:ACTION. It saves target/screen.png and prints the
 * texts of the screen reached. Tests use the same phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class Phone {

    /** The stand-in's data for this run: a fresh copy of stubs/server/data. */
    public static final Path DATA = Paths.get("target", "server-data");

    /**
     * Robolectric gives each test a new application.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> screens = new ArrayList<>();
    public final List<String> opened = new ArrayList<>();
    /** How far the phone's clock is ahead of this machine's: each tick moves it a second on. */
    private long ahead;
    /** Each scheduled alarm, with how far ahead the phone's clock was when it was first seen (the app set it by this machine's clock). */
    private Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmsSeen = new IdentityHashMap<>();
    private final List<PopupWindow> popups = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Phone phone = boot();
        phone.launch();
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            System.out.println("> " + step);
            phone.step(step);
        }
        phone.snapshot(Paths.get("target", "screen.png"));
        System.out.println(phone.report());
    }

    /** Starts the stand-in server once per run, on fresh data, and sets the device up. */
    public static Phone boot() throws IOException {
        // Copying overwrites the data files but never deletes a file that exists only in the copy.
        copy(Paths.get("stubs", "server", "data"), DATA);
        // The server starts once per JVM and keeps serving DATA, so later boots reach it through
        // the new copy.
        if (System.getProperty("dealtracker.root") == null) {
            System.setProperty("dealtracker.root", DealServer.start(DATA));
        }
        // A fresh install: the app's preferences singleton must not keep an earlier test's application.
        ReflectionHelpers.setStaticField(SharedPrefManager.class, "mInstance", null);
        Phone phone = new Phone();
        Settings.Secure.putString(phone.app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone0001");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return phone;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so directories exist before
            // their files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Opens the launcher activity and lets time pass until the splash has opened the dashboard. */
    public Activity launch() {
        open(new Intent(app, CheckAlarm.class));
        // Forty seconds allows 120 ticks.
        until(() -> screen() instanceof MyDashboard, 40);
        settle(2);
        return screen();
    }

    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume, so the new screen is showing at once.
            screens.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return screen();
    }

    public Activity screen() {
        // The latest screen that is not finishing; if every screen is finishing, the last one.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return screens.get(screens.size() - 1);
    }

    /** Lets about a second of the phone's time pass: background work, the main looper, alarms and started screens. */
    public void tick() {
        try {
            // The real sleep gives background threads such as network and picture loads time to
            // run; the looper's clock moves separately.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ahead += 1000;
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Map<ShadowAlarmManager.ScheduledAlarm, Long> seen = new IdentityHashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            long aheadWhenSeen = alarmsSeen.getOrDefault(alarm, ahead);
            seen.put(alarm, aheadWhenSeen);
            // An alarm set fifteen minutes ahead gains a second per tick plus the real time
            // elapsed, so it fires after about 820 ticks of 1.1 seconds each.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + ahead - aheadWhenSeen) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // Replacing the map drops alarms that are no longer scheduled, so an alarm set again is
        // timed from the tick that first sees it.
        alarmsSeen = seen;
        shadowOf(Looper.getMainLooper()).idle();
        // Records the latest popup before a later one can take its place.
        popups();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // The app's own screens are opened; anything else is only recorded as a URI.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                opened.add(next.toUri(0));
            }
        }
    }

    public void settle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            tick();
        }
    }

    /** Ticks until the condition holds; fails after three ticks for each second given. */
    public void until(BooleanSupplier condition, int seconds) {
        // Ticks are counted, not phone seconds: 20 allows 60 ticks.
        for (int i = 0; i < seconds * 3 && !condition.getAsBoolean(); i++) {
            tick();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out on " + screen().getClass().getSimpleName() + ": " + report());
        }
    }

    /** A view of the screen, or of a popup showing on it (an error shown on a field is one too), by
     *  id name, by its text, by its picture's drawable name or as CLASS#N. */
    public View find(String name) {
        List<View> roots = new ArrayList<>();
        for (PopupWindow popup : popups()) {
            roots.add(popup.getContentView());
        }
        roots.add(screen().getWindow().getDecorView());
        // getIdentifier returns 0 when there is no such id, and the name is then read as CLASS#N
        // or as text.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // A '#' in first place does not count, so such a name is looked up as text.
        int hash = name.indexOf('#');
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : hash > 0
                    ? nth(root, name.substring(0, hash), new int[]{Integer.parseInt(name.substring(hash + 1))}) : withText(root, name);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view " + name + " on " + screen().getClass().getSimpleName());
    }

    /** The popups showing on the screen (an error shown on a field is one too), latest first. */
    public List<PopupWindow> popups() {
        PopupWindow latest = shadowOf(app).getLatestPopupWindow();
        if (latest != null && !popups.contains(latest)) {
            popups.add(0, latest);
        }
        popups.removeIf(popup -> !popup.isShowing());
        List<PopupWindow> shown = new ArrayList<>(popups);
        // Keeps only the popups that belong to the current screen's window.
        shown.removeIf(popup -> popup.getContentView().getApplicationWindowToken()
                != screen().getWindow().getDecorView().getApplicationWindowToken());
        return shown;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            return view;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null && view.isShown()) {
            // Only drawables created from a resource have a name to match.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (res > 0 && text.equals(view.getResources().getResourceEntryName(res))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View nth(View view, String type, int[] left) {
        if (!view.isShown()) {
            return null;
        }
        // The post-decrement counts matching views in order, so N starts at 0.
        if (view.getClass().getSimpleName().equals(type) && left[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = nth(((ViewGroup) view).getChildAt(i), type, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or as a finger would, the nearest clickable view holding it. */
    public void tap(String name) {
        View view = find(name);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(3);
    }

    public void type(String name, String text) {
        View view = find(name);
        if (view instanceof DatePicker) {
            String[] ymd = text.split("-");
            ((DatePicker) view).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        } else {
            ((EditText) view).setError(null); // as a key typed on the field does
            ((EditText) view).setText(text);
        }
    }


    public void step(String step) {
        // A limit of 2 keeps any ':' in the argument, as in URLs and actions.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "tap": tap(arg); break;
            // Splits at the first '=', so the typed text may contain '='.
            case "type": type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
            case "menu":
                screen().onOptionsItemSelected(new RoboMenuItem(app.getResources().getIdentifier(arg, "id", app.getPackageName())));
                settle(3);
                break;
            case "back": screen().onBackPressed(); settle(1); break;
            case "wait": settle(Integer.parseInt(arg)); break;
            case "notification": tapNotification(arg); break;
            // The package makes the broadcast explicit, so it reaches the app's own receivers.
            case "broadcast": app.sendBroadcast(new Intent(arg).setPackage(app.getPackageName())); settle(3); break;
            default: throw new IllegalArgumentException(step);
        }
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Opens what a posted notification with this title opens, as a tap on it would. */
    public void tapNotification(String title) {
        for (Notification n : notifications()) {
            // A notification without a title is compared as "null".
            if (title.contentEquals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                try {
                    n.contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                settle(3);
                return;
            }
        }
        throw new AssertionError("no notification " + title + ": " + report());
    }

    public void snapshot(Path file) throws IOException {
        View root = screen().getWindow().getDecorView();
        // A bitmap cannot have zero width or height, so 1 is used before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts shown: the screen's, the toasts and notifications so far, and links opened. */
    public String report() {
        StringBuilder out = new StringBuilder("Screen " + screen().getClass().getSimpleName() + " \"" + screen().getTitle() + "\":\n");
        texts(screen().getWindow().getDecorView(), out);
        for (PopupWindow popup : popups()) {
            texts(popup.getContentView(), out.append("Popup:\n"));
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast's text is read from the shadow by reflection.
            out.append("Toast: ").append((String) ReflectionHelpers.getField(shadowOf(toast), "text")).append('\n');
        }
        for (Notification n : notifications()) {
            out.append("Notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (String link : opened) {
            out.append("Opened: ").append(link).append('\n');
        }
        return out.toString();
    }

    public String texts() {
        StringBuilder out = new StringBuilder();
        texts(screen().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each view's text stays on one line, and checks with
            // contains can match text that wraps on screen.
            out.append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
