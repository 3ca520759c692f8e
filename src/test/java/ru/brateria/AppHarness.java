package ru.brateria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app against the chat server stand-in, for tests of its screens:
 * {@code @Rule public final AppHarness app = new AppHarness();} starts the stand-in and points the
 * app at it (brateria.servers) before each test, and stops it after.
 */
public final class AppHarness extends ExternalResource {
    /**
     * Robolectric creates a fresh application for each test.
     */
    public final Application context = RuntimeEnvironment.getApplication();
    public ChatServer server;
    /** The app's own client, signed in by {@link #signIn}. */
    public BrateRiaClient client;

    @Override
    protected void before() throws Throwable {
        // Runs first so the server and client built next see none of a previous test's statics.
        resetAppSingletons();
        server = new ChatServer().start(0);
        System.setProperty("brateria.servers", server.url());
        client = new BrateRiaClient(context);
    }

    @Override
    protected void after() {
        // A failure to stop is swallowed so it cannot replace the test's own result.
        try {
            server.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * The app keeps its preferences and database in statics; each test (a new application) starts from none,
     * and with no activity of an earlier test left for AppCompat's night mode switch to recreate.
     */
    static void resetAppSingletons() throws Exception {
        for (Field field : new Field[] {PreferencesMigration.class.getDeclaredField("cached"),
                ChatDatabase.class.getDeclaredField("instance")}) {
            // Both fields are private statics; the null receiver in set is what a static field
            // takes.
            field.setAccessible(true);
            field.set(null, null);
        }
        // Depends on a private AppCompat field name; if it is renamed, getDeclaredField throws
        // NoSuchFieldException.
        Field open = AppCompatDelegate.class.getDeclaredField("sActiveDelegates");
        open.setAccessible(true);
        ((Collection<?>) open.get(null)).clear();
    }

    /** Signs in as a new user with an invite to the group, through the app's client; returns the user id. */
    public String signIn(String name, String groupId) throws Exception {
        String id = client.createSession(name, server.createInvite(groupId, 1)).getString("id");
        // MainActivity keeps the signed-in user's id and name in the plain preferences.
        context.getSharedPreferences("brateria", 0).edit().putString("user_id", id).putString("name", name).commit();
        return id;
    }

    /** Launches MainActivity (created, started, resumed, visible). */
    public MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first shown view whose text, hint or content description is this one (null if none). */
    public static View find(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), views);
        // Views are in depth-first order, so the first match is the earliest in that walk.
        for (View view : views) if (text.equals(label(view))) return view;
        return null;
    }

    /** Clicks the shown view with this text, then lets the main looper run what the click posted. */
    public static void click(Activity activity, String text) {
        View view = find(activity, text);
        // performClick returns false when the view has no click listener, which also fails the
        // assertion.
        assertTrue("no shown view \"" + text + "\"", view != null && view.performClick());
        // Work the click posted to the main looper runs only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts (or hints) of the shown text views, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<View> views = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), views);
        // Views with an empty label are left out.
        for (View view : views) if (view instanceof TextView && !label(view).isEmpty()) texts.add(label(view));
        return texts;
    }

    private static String label(View view) {
        CharSequence label = view.getContentDescription();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text wins; the hint is used only when the text is empty and a hint is set, and a
            // TextView's content description is never used.
            label = text.getText().length() > 0 || text.getHint() == null ? text.getText() : text.getHint();
        }
        return label == null ? "" : label.toString();
    }

    private static void shown(View view, List<View> views) {
        // isShown is false when the view or any ancestor is hidden, so the walk skips the whole
        // subtree.
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds; worker threads answer meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 100 ms looper time, 20 s as the message says, with 20 ms real
        // sleeps so worker threads can answer.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so the condition must hold at the end.
        assertTrue("condition not met in 20 s", condition.call());
    }
}
