/*
 * Tests the login screen by driving its views: each test starts a LoginActivity through HostRule,
 * fills the two fields, clicks a button and then checks the stored settings, the next started
 * activity, a toast or a dialog. Work that finishes later is awaited with HostRule.waitFor on a
 * condition. Failure paths are forced in three ways: stopping the rule's server, pointing the API
 * base URL at a loopback server built by bodylessServer, or clearing the active network. The
 * rule's mSettings is read to see what a login stored or left empty.
 */
package com.galdalio.iris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule public final HostRule host = new HostRule();

    private LoginActivity loginScreen(String username, String password) {
        // The text is set only after the activity has started, so the screen reacts to it as it
        // would to typing; the username is set before the password.
        LoginActivity login = HostRule.start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.UsernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
        return login;
    }

    private static void waitForToast(String text) {
        // Calling equals on the expected text also covers the time before any toast exists, when
        // the latest text is null and the check simply stays false.
        HostRule.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A server on loopback that answers every request with status and no body. */
    private static HttpServer bodylessServer(int status) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back with
        // getAddress().getPort(); binding to the loopback address keeps the server off other
        // interfaces.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A response length of -1 sends the status with no body, so the tests below see the
            // generic "Unexpected response" toast carrying the code rather than a server message.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // The server is already running when returned; callers stop it with stop(0) in a finally
        // block so its port is freed even when the awaited toast never appears.
        return server;
    }

    @Test
    public void launcherOpensLoginScreenWithoutStoredLogin() {
        // The app's launcher entry must be the viewfinder. With no stored login it finishes at
        // once, and the test expects HostRule.follow to yield a LoginActivity.
        Intent launch = host.mApp.getPackageManager().getLaunchIntentForPackage(host.mApp.getPackageName());
        assertEquals(ViewfinderActivity.class.getName(), launch.getComponent().getClassName());
        ViewfinderActivity viewfinder = HostRule.start(ViewfinderActivity.class, launch);
        assertTrue(viewfinder.isFinishing());
        assertEquals(LoginActivity.class, HostRule.follow(viewfinder).getClass());
    }

    @Test
    public void loginButtonIsEnabledOnlyWhileBothFieldsAreFilled() {
        // Trace: empty and empty gives disabled; "  demo " with an empty password gives disabled;
        // adding password "x" enables the button; a username of spaces only disables it again, so
        // the username is trimmed before the emptiness check.
        LoginActivity login = loginScreen("", "");
        EditText username = login.findViewById(R.id.UsernameEditText);
        EditText password = login.findViewById(R.id.PasswordEditText);
        assertFalse(login.findViewById(R.id.LoginButton).isEnabled());
        username.setText("  demo ");
        assertFalse(login.findViewById(R.id.LoginButton).isEnabled());
        password.setText("x");
        assertTrue(login.findViewById(R.id.LoginButton).isEnabled());
        username.setText("   ");
        assertFalse(login.findViewById(R.id.LoginButton).isEnabled());
    }

    @Test
    public void loginStoresTrimmedLoginTokenAndAuthorThenOpensViewfinder() {
        // The padded username is stored as "demo", which shows trimming before storage; the token
        // length and the author come from the rule's server's reply.
        LoginActivity login = loginScreen("  demo ", "demo-password");
        login.findViewById(R.id.LoginButton).performClick();
        // Login completes asynchronously, so the test waits until an activity start is queued;
        // peek leaves it queued for HostRule.follow below.
        HostRule.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("demo", host.mSettings.getIrisLogin());
        assertEquals(32, host.mSettings.getIrisToken().length());
        assertEquals("Demo Reporter", host.mSettings.getAuthor());
        assertEquals(ViewfinderActivity.class, HostRule.follow(login).getClass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = loginScreen("demo", "wrong");
        login.findViewById(R.id.LoginButton).performClick();
        // The toast is "Login failed: " followed by the server's message.
        waitForToast("Login failed: Wrong username or password");
        // After a refused login no token is kept, and the button is enabled again so the user can
        // retry.
        assertTrue(host.mSettings.getIrisToken().isEmpty());
        assertTrue(login.findViewById(R.id.LoginButton).isEnabled());
    }

    @Test
    public void failuresBeforeAnAnswerEachGiveTheirToast() throws Exception {
        // Four failures are checked in order on the same kind of screen: empty fields, no server,
        // a bodyless 502, then no network.
        LoginActivity login = loginScreen("", "");
        ((EditText) login.findViewById(R.id.PasswordEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Asserted without waiting, so the empty-field check runs synchronously before any
        // request.
        assertEquals("Enter your username and password", ShadowToast.getTextOfLatestToast());

        login = loginScreen("demo", "demo-password");
        // Stopping the rule's server makes the request fail with no HTTP answer at all.
        host.mServer.stop();
        login.findViewById(R.id.LoginButton).performClick();
        waitForToast("No response from the server");

        HttpServer bodyless = bodylessServer(502);
        try {
            // The base URL now points at the bodyless server; the same screen is reused, so its
            // fields still hold the filled values.
            host.mSettings.setApiBaseUrl("http://127.0.0.1:" + bodyless.getAddress().getPort());
            login.findViewById(R.id.LoginButton).performClick();
            waitForToast("Unexpected response from the server (code 502)");
        } finally {
            bodyless.stop(0);
        }

        ConnectivityManager cm = (ConnectivityManager) host.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app must report no connection; the toast is checked at
        // once, so this check runs before any request, even though the base URL still names the
        // stopped bodyless server.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog openResetDialog(LoginActivity login) {
        // The "can't log in" button opens a sign-up information dialog, whose reset button opens a
        // second dialog.
        login.findViewById(R.id.CantLoginButton).performClick();
        HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog signup = (AlertDialog) ShadowDialog.getLatestDialog();
        signup.findViewById(R.id.SignupInfoResetPasswordButton).performClick();
        // Waiting for the latest dialog to differ from the sign-up dialog ensures the reset
        // dialog, not the first one, is returned.
        HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != signup);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void resetPasswordIsPrefilledWithTheUsernameAndToastsTheResult() throws Exception {
        // The padded username must appear trimmed in the reset field.
        LoginActivity login = loginScreen(" demo@example.com ", "");
        AlertDialog reset = openResetDialog(login);
        EditText email = reset.findViewById(R.id.ResetPasswordEditText);
        assertEquals("demo@example.com", email.getText().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Check your email for a link to reset your password");

        // An unknown address yields "Password reset failed: " followed by the server's message.
        reset = openResetDialog(loginScreen("nobody@example.com", ""));
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Password reset failed: No account has the address nobody@example.com");

        // A bodyless 500 gives the same generic message the login path gives for a bodyless 502.
        HttpServer bodyless = bodylessServer(500);
        try {
            host.mSettings.setApiBaseUrl("http://127.0.0.1:" + bodyless.getAddress().getPort());
            reset = openResetDialog(loginScreen("demo@example.com", ""));
            reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("Unexpected response from the server (code 500)");
        } finally {
            bodyless.stop(0);
        }
    }

    @Test
    public void visitButtonOpensTheWebPage() {
        LoginActivity login = loginScreen("", "");
        login.findViewById(R.id.CantLoginButton).performClick();
        HostRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.SignupInfoVisitGaldalioButton).performClick();
        // getNextStartedActivity removes the intent from the queue; only the action and the https
        // scheme are checked, not the full address.
        Intent visit = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("https", visit.getData().getScheme());
    }
}
