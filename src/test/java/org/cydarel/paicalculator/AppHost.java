package org.cydarel.paicalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part around the app under Robolectric: starts activities as the launcher and
 * the system do, hands results back, answers the document pickers with file: Uris, and builds the
 * sample database from stubs/sample_db.sql.
 */
final class AppHost {
    private AppHost() {}

    static File buildSampleDatabase(File file) throws Exception {
        file.delete();
        StringBuilder script = new StringBuilder();
        for (String line : Files.readAllLines(new File("stubs/sample_db.sql").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().startsWith("--")) script.append(line).append('\n');
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            for (String statement : script.toString().split(";")) {
                if (!statement.isBlank()) db.execSQL(statement);
            }
        } finally {
            db.close();
        }
        return file;
    }

    static ActivityController<MainActivity> launchMain() {
        // Frames are drawn only as the clock moves, so the import page's endless pulse cannot
        // keep idle() busy.
        ShadowChoreographer.setPaused(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main;
    }

    /** Starts the activity that the parent started last, as the system does. */
    static <T extends Activity> ActivityController<T> startChild(ActivityController<? extends Activity> parent,
                                                                 Class<T> type) {
        Intent request = shadowOf(parent.get()).getNextStartedActivity();
        assertEquals(type.getName(), request.getComponent().getClassName());
        parent.pause().stop();
        ActivityController<T> child = Robolectric.buildActivity(type, request).setup();
        idle();
        return child;
    }

    /** Brings the parent to the front again when the child has finished, with its result if it asked for one. */
    static void returnFromChild(ActivityController<? extends Activity> parent, Activity child) {
        assertTrue("the child activity has finished", child.isFinishing());
        ShadowActivity shadowChild = shadowOf(child);
        ShadowActivity.IntentForResult request = shadowOf(parent.get()).peekNextStartedActivityForResult();
        parent.restart();
        if (request != null && request.intent.getComponent() != null
                && request.intent.getComponent().getClassName().equals(child.getClass().getName())) {
            shadowOf(parent.get()).getNextStartedActivityForResult();
            shadowOf(parent.get()).receiveResult(request.intent, shadowChild.getResultCode(), shadowChild.getResultIntent());
        }
        parent.resume();
        idle();
    }

    /** Answers the system document picker that the activity opened; a null Uri cancels it. */
    static void answerPicker(Activity activity, Uri uri) {
        answerPicker(activity, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    static Intent answerPicker(Activity activity, int resultCode, Intent result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        assertTrue(request.getAction().startsWith("android.intent.action.OPEN_DOCUMENT"));
        shadowOf(activity).receiveResult(request, resultCode, result);
        idle();
        return request;
    }

    /** First start: the import page, the database picked there, and the settings saved as they come up. */
    static void firstStart(ActivityController<MainActivity> main, File database) throws Exception {
        ActivityController<ImportActivity> importPage = startChild(main, ImportActivity.class);
        importPage.get().findViewById(R.id.fab_choose_db).performClick();
        answerPicker(importPage.get(), Uri.fromFile(database));
        returnFromChild(main, importPage.get());
        ActivityController<SettingsActivity> settings = startChild(main, SettingsActivity.class);
        settings.get().findViewById(R.id.fab_save).performClick();
        returnFromChild(main, settings.get());
        awaitWork(main.get());
    }

    /** First start with the sample database, built in the app's cache folder; returns its file. */
    static File firstStartWithSample(ActivityController<MainActivity> main) throws Exception {
        File database = buildSampleDatabase(new File(main.get().getCacheDir(), "export.db"));
        firstStart(main, database);
        return database;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the calculation and exports queued on MainActivity's executor, then runs what they posted. */
    static void awaitWork(MainActivity activity) throws Exception {
        idle();
        Field field = MainActivity.class.getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(activity)).submit(() -> { }).get(2, TimeUnit.MINUTES);
        idle();
    }

    /**
     * Runs the main looper for 100 ms of frames, as a device would; a pending layout holds back
     * posted work until its frame is drawn.
     */
    static void idle() {
        idle(100);
    }

    static void idle(int millis) {
        for (int elapsed = 0; elapsed < millis; elapsed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
