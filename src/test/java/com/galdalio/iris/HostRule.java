/*
 * Sets up the host's side for a Robolectric test in before() and tears it down in after(). Setup
 * creates a temporary folder, starts the ApiServer on a free port with the accounts file and an
 * uploads folder inside it, registers the MediaStoreProvider and points Settings at the server.
 * The static helpers start activities and follow the one an activity started, and waitFor pumps
 * the main looper while background threads finish. logIn uses all of them to reach a logged-in
 * ViewfinderActivity.
 */
package com.galdalio.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.galdalio.iris.stubs.ApiServer;
import com.galdalio.iris.stubs.MediaStoreProvider;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Does the host's part for a test, as the launcher does: stand-ins up, API address set. */
final class HostRule extends ExternalResource {

    final TemporaryFolder mFolder = new TemporaryFolder();
    ApiServer mServer;
    MediaStoreProvider mMediaStore;
    Application mApp;
    Settings mSettings;

    @Override
    protected void before() throws Throwable {
        mFolder.create();
        mApp = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port, which getBaseUrl reports back.
        mServer = ApiServer.start(0, Paths.get("stubs/api/accounts.tsv"), mFolder.newFolder("uploads").toPath());
        mMediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        mSettings = Settings.getInstance(mApp);
        // This must come after the server starts, since the address includes the chosen port.
        mSettings.setApiBaseUrl(mServer.getBaseUrl());
    }

    @Override
    protected void after() {
        mServer.stop();
        mMediaStore.shutdown();
        mFolder.delete();
    }

    /** Runs the main looper until the condition holds, as background work reports back. */
    static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 10 seconds with an assertion. Each round runs the main looper's
        // posted work, then sleeps 10 ms so background threads can move on. The final idle runs
        // whatever the last report posted.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that from started next, started in turn. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in as demo on the login screen and opens the viewfinder that it starts. */
    ViewfinderActivity logIn() {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.UsernameEditText)).setText("demo");
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText("demo-password");
        login.findViewById(R.id.LoginButton).performClick();
        // Login counts as done once a token is stored, after which the started activity is
        // followed and must be the viewfinder.
        waitFor(() -> !mSettings.getIrisToken().isEmpty());
        Activity next = follow(login);
        assertEquals(ViewfinderActivity.class, next.getClass());
        return (ViewfinderActivity) next;
    }
}
