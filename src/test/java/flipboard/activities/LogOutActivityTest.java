/*
 * Robolectric tests of the log-out confirmation dialog. Each test first logs a user in against the
 * test server, opens LogOutActivity through openLogOut and presses one of the dialog's buttons.
 * The first and third tests check the user state, the activity result and whether the activity is
 * finishing. The second test checks the server instead: it polls user info with the old
 * credentials through get.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import flipboard.ServerTest;
import flipboard.gui.board.HomeTestSupport;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;

public class LogOutActivityTest extends ServerTest {

    /**
     * setup() moves the activity through create, start and resume. Idling the main looper then
     * runs the posted work so the dialog is showing. The cast assumes the latest dialog is the
     * support AlertDialog.
     */
    private AlertDialog openLogOut(ActivityController<LogOutActivity> controller) {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmingLogsTheUserOut() throws Exception {
        // toBlocking().first() waits for the login response, so userid and token are known before
        // loginUser stores them.
        FlapClient.LoginResponse login = FlapClient.getClient().login("ada@example.test", "lovelace").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
        // This precondition makes the anonymous check below prove that the user changed.
        assertFalse(FlipboardManager.instance.getUser().isAnonymous());

        ActivityController<LogOutActivity> controller = Robolectric.buildActivity(LogOutActivity.class);
        AlertDialog dialog = openLogOut(controller);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the assertions read the user.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FlipboardManager.instance.getUser().isAnonymous());
        // the log-out work is done for the user who left, not the anonymous one after
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("user " + login.userid + " logged out")));
        // Confirming sets RESULT_OK and finishes, while cancelling sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        // Drives the activity through the rest of its lifecycle before the test ends.
        controller.pause().stop().destroy();
    }

    @Test
    public void loggingOutEndsTheServerSession() throws Exception {
        FlapClient.LoginResponse login = FlapClient.getClient().login("alan@example.test", "enigma").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
        ActivityController<LogOutActivity> controller = Robolectric.buildActivity(LogOutActivity.class);
        // The looper is not idled here, because the check below polls the server instead.
        openLogOut(controller).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Asks for user info as the user who has just left, using their old userid and token.
        String asOldUser = server.flapBaseUrl() + "userInfo?userid=" + login.userid + "&token=" + login.token;
        // Passes once the server answers the old credentials with a body that holds
        // "errorcode":101.
        HomeTestSupport.INSTANCE.await(() -> null, () -> get(asOldUser).contains("\"errorcode\":101"));
    }

    /**
     * Reads the whole response body as one UTF-8 string. The "\A" delimiter only matches the start
     * of input, so next() returns everything. An IOException becomes an AssertionError and fails
     * the test.
     */
    private static String get(String url) {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cancellingKeepsTheUser() throws Exception {
        FlapClient.LoginResponse login = FlapClient.getClient().login("grace@example.test", "cobol").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);

        ActivityController<LogOutActivity> controller = Robolectric.buildActivity(LogOutActivity.class);
        AlertDialog dialog = openLogOut(controller);
        // The negative button cancels, so the logged-in user must stay.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("u2", FlipboardManager.instance.getUser().uid);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // FlipboardManager.instance is shared state, so this test ends with the user logged out.
        FlipboardManager.logOutUser();
    }
}
