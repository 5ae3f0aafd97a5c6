package org.cydarel.paicalculator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a user's first start: the launcher opens MainActivity, the
 * database (-Ddb=path, else the sample from stubs/sample_db.sql) is picked on the import page, the
 * heart-rate settings are saved as they come up; then it prints what the main screen shows and
 * saves a screenshot to target/screenshot.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String db = System.getProperty("db");
        File database = db != null && !db.isEmpty() ? new File(db).getAbsoluteFile()
                : AppHost.buildSampleDatabase(new File("target/sample.db").getAbsoluteFile());
        ActivityController<MainActivity> controller = AppHost.launchMain();
        AppHost.firstStart(controller, database);
        MainActivity main = controller.get();

        System.out.println("Database:       " + database);
        System.out.println("Title:          " + main.getActionBar().getTitle() + " / " + main.getActionBar().getSubtitle());
        System.out.println("PAI today:      " + AppHost.text(main, R.id.value_today_pai));
        System.out.println("PAI 7 days:     " + AppHost.text(main, R.id.value_7day_pai) + " (" + AppHost.text(main, R.id.text_pai_progress_status) + ")");
        System.out.println("RHR last week:  " + AppHost.text(main, R.id.value_last_week_rhr));
        System.out.println("RHR last month: " + AppHost.text(main, R.id.value_last_month_rhr));
        System.out.println("RHR baseline:   " + AppHost.text(main, R.id.value_current_baseline_rhr));
        System.out.println("RHR trend:      " + AppHost.text(main, R.id.text_rhr_trend));

        main.findViewById(R.id.pai_summary_card).performClick();
        AppHost.idle(1000);
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:     " + png.getAbsolutePath());
    }
}
