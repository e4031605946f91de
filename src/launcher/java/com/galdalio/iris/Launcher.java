package com.galdalio.iris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galdalio.iris.stubs.ApiServer;
import com.galdalio.iris.stubs.MediaStoreProvider;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric, its host here, and does the host's part: starts the API server
 * stand-in on a free loopback port, registers the media store stand-in, points the API address
 * setting at the server and launches the activity that the manifest names for MAIN/LAUNCHER. It
 * then prints the texts of the screen that shows and saves a PNG of its window as
 * target/launcher.png. Run it with: mvn -q -Pstart test
 */
public final class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox, which only its JUnit runner sets up. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Host {
        @Test
        public void start() throws Exception {
            ApiServer server = ApiServer.start(0, Paths.get("stubs/api/accounts.tsv"), Paths.get("target/uploads"));
            MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class,
                    MediaStoreProvider.AUTHORITY);
            try {
                Application app = RuntimeEnvironment.getApplication();
                Settings.getInstance(app).setApiBaseUrl(server.getBaseUrl());

                Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Activity shown = start(intent);
                // An activity that hands over at once to another, as the launcher does to the
                // login screen without a stored login, is followed.
                Intent next;
                while ((next = shadowOf(shown).getNextStartedActivity()) != null && shown.isFinishing()) {
                    shown = start(next);
                }
                ShadowLooper.idleMainLooper();
                System.out.println("Screen: " + shown.getClass().getSimpleName());
                printTexts(shown.getWindow().getDecorView());
                savePng(shown.getWindow().getDecorView(), "target/launcher.png");
                System.out.println("Saved target/launcher.png");
            } finally {
                server.stop();
                mediaStore.shutdown();
            }
        }

        private static Activity start(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (text.getText().length() > 0) {
                    System.out.println("  " + text.getText());
                } else if (view instanceof EditText && text.getHint() != null) {
                    System.out.println("  [" + text.getHint() + "]");
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }

        private static void savePng(View view, String path) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
