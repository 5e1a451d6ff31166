/*
 * Drives the account log-in screen through Robolectric against the test server that ServerTest
 * provides, covering email log-in, sign-up with its profile details page, resuming unfinished
 * details, and the cancel, help and back paths. setUp starts each test logged out, with no
 * pending-details flag and the server config already fetched, and tearDown logs out again so no
 * signed-in user carries into the next test. The helpers build the activity from an intent, read
 * which ViewFlipper page is showing (0 holds the service buttons, 1 the email form, 2 the profile
 * details), and fill in the email form. Server answers arrive later, so tests wait with
 * HomeTestSupport.await instead of idling once.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import flipboard.gui.board.HomeTestSupport;
import flipboard.ServerTest;
import flipboard.app.R;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;

public class AccountLoginActivityTest extends ServerTest {
    private Application app;
    private ActivityController<AccountLoginActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests below rely on starting from an anonymous user, which the sign-in service test
        // asserts directly.
        FlipboardManager.logOutUser();
        // The flag must go because its presence alone opens the screen on the details page (see
        // unfinishedDetailsReopenWhateverTheIntentAsks); commit() writes it before the activity
        // reads it.
        FlipboardManager.instance.getSharedPrefs().edit().remove(AccountLoginActivity.pendingAccountDetailsKey).commit();
        // the help link needs the server's config
        FlipboardManager.instance.getConfigSetting();
    }

    @After
    public void tearDown() {
        FlipboardManager.logOutUser();
    }

    private AccountLoginActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs posted work so views are in their settled state when the test reads them.
        controller = Robolectric.buildActivity(AccountLoginActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The log-in screen as AccountLoginActivity.start opens it. */
    private AccountLoginActivity openLogIn() {
        // With the application as context, start only records the intent; building the activity
        // from that recorded intent gives it exactly the extras start sets.
        AccountLoginActivity.start(app, true, "test");
        return open(shadowOf(app).getNextStartedActivity());
    }

    private static int page(Activity activity) {
        // Returns the index of the child the flipper shows, which the tests use as the page
        // number.
        return ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    private static void fillEmailPage(Activity activity, String email, String password) {
        activity.findViewById(R.id.email_button).performClick();
        // The email button must switch the flipper to the email form before the fields exist on
        // screen.
        assertEquals(1, page(activity));
        ((EditText) activity.findViewById(R.id.username_or_email_edittext)).setText(email);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
        // Checks that these values are enough to enable next; a disabled button would make the
        // click below do nothing and the test would hang in await.
        assertTrue(activity.findViewById(R.id.next_button).isEnabled());
        // The click sends the request; its result comes back asynchronously, which is why callers
        // await afterwards.
        activity.findViewById(R.id.next_button).performClick();
    }

    @Test
    public void emailLogInSignsTheUserInAndCloses() throws Exception {
        final AccountLoginActivity activity = openLogIn();
        fillEmailPage(activity, "ada@example.test", "lovelace");
        HomeTestSupport.INSTANCE.await(() -> activity.isFinishing());
        // "u1" is the uid the test server gives this account.
        assertEquals("u1", FlipboardManager.instance.getUser().uid);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default false means this passes only if the extra is present and true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(AccountLoginActivity.loggedIntoExistingAccountKey, false));
    }

    @Test
    public void newAccountGoesOnToTheProfileDetailsPage() throws Exception {
        // Uses the companion's sign-up intent rather than start, so the email form creates an
        // account instead of logging in.
        final AccountLoginActivity activity = open(AccountLoginActivity.Companion.createSignUpIntent(app, "test"));
        fillEmailPage(activity, "mary@example.test", "somerville");
        // A new account does not finish the screen; it moves on to the details page and sets the
        // pending flag so the details can be resumed.
        HomeTestSupport.INSTANCE.await(() -> page(activity) == 2);
        // With default false, this proves the flag was actually stored as true.
        assertTrue(FlipboardManager.instance.getSharedPrefs().getBoolean(AccountLoginActivity.pendingAccountDetailsKey, false));

        // the details wait for a name, and the username must be well formed
        assertFalse(activity.findViewById(R.id.details_next_button).isEnabled());
        ((EditText) activity.findViewById(R.id.full_name_edittext)).setText("Mary Somerville");
        ((EditText) activity.findViewById(R.id.username_edittext)).setText("mary s");
        // A username containing a space keeps the button disabled even though the full name is
        // filled in.
        assertFalse(activity.findViewById(R.id.details_next_button).isEnabled());
        ((EditText) activity.findViewById(R.id.username_edittext)).setText("marys");
        assertTrue(activity.findViewById(R.id.details_next_button).isEnabled());
        activity.findViewById(R.id.details_next_button).performClick();

        HomeTestSupport.INSTANCE.await(() -> activity.isFinishing());
        // With default true, a removed key would fail here; the flag must be stored as false.
        assertFalse(FlipboardManager.instance.getSharedPrefs().getBoolean(AccountLoginActivity.pendingAccountDetailsKey, true));
        // The server keeps the name (a sync answered late may still show the old one here).
        HomeTestSupport.INSTANCE.await(() -> "Mary Somerville".equals(FlapClient.getClient().userInfo().toBlocking().first().result.myServices.get(0).getName()));
        // Default true again: the extra must be present and false, meaning a newly created
        // account.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(AccountLoginActivity.loggedIntoExistingAccountKey, true));
    }

    @Test
    public void unfinishedDetailsReopenWhateverTheIntentAsks() throws Exception {
        // Logs in straight through the client, bypassing the screen, so the test controls the
        // state the activity finds.
        FlapClient.LoginResponse login = FlapClient.getClient().login("alan@example.test", "enigma").toBlocking().first();
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result);
        FlipboardManager.instance.getSharedPrefs().edit().putBoolean(AccountLoginActivity.pendingAccountDetailsKey, true).commit();
        // Although openLogIn asks for the log-in page, the stored pending flag sends the screen to
        // page 2.
        assertEquals(2, page(openLogIn()));
    }

    @Test
    public void otherServicesCancelHelpOpensAndBackStepsOut() throws Exception {
        final AccountLoginActivity activity = openLogIn();
        // no sign-in service is available here: starting one ends as cancelled and nothing changes
        activity.findViewById(R.id.twitter_sso_button).performClick();
        assertEquals(0, page(activity));
        assertTrue(FlipboardManager.instance.getUser().isAnonymous());

        activity.findViewById(R.id.email_button).performClick();
        // The help link on the email page needs the config fetched in setUp to build its address.
        activity.findViewById(R.id.help_link_text_view).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().endsWith("help.html"));

        // Back from the email form steps to the first page instead of leaving.
        activity.onBackPressed();
        assertEquals(0, page(activity));
        assertFalse(activity.isFinishing());
        // Back from the first page finishes the activity, which may happen asynchronously, hence
        // the await.
        activity.onBackPressed();
        HomeTestSupport.INSTANCE.await(() -> activity.isFinishing());
    }
}
