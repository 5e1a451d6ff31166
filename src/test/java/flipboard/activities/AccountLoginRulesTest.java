/*
 * Calls AccountHelper's email log-in and account creation directly against the test server and
 * records each outcome through a listener. It checks that a wrong password and an already used
 * address both report a non-empty error and leave the user anonymous, while a fresh address
 * creates a signed-in new account. Result stores what it heard, and done is set by either callback
 * so await can poll it.
 */
package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import flipboard.gui.board.HomeTestSupport;
import flipboard.ServerTest;
import flipboard.service.FlipboardManager;
import flipboard.util.AccountHelper;

public class AccountLoginRulesTest extends ServerTest {

    /** What a LoginResultListener heard. */
    static class Result implements AccountHelper.LoginResultListener {
        /**
         * Boxed so that null shows onLoginSuccess never ran; on success it holds isLogin.
         */
        Boolean existingAccount;
        String error;
        boolean done;

        @Override
        public void onLoginSuccess(AccountHelper.SignInMethod signInMethod, boolean isLogin, AccountHelper.UserCredential credential) {
            existingAccount = isLogin;
            done = true;
        }

        @Override
        public void onLoginError(String errorMessage) {
            error = errorMessage;
            done = true;
        }
    }

    @Test
    public void loginAndSignUpErrorsCarryTheServersMessage() throws Exception {
        FlipboardManager.logOutUser();
        final Result wrongPassword = new Result();
        AccountHelper.INSTANCE.loginWithEmail("ada@example.test", "babbage", null, wrongPassword);
        HomeTestSupport.INSTANCE.await(() -> wrongPassword.done);
        // Null existingAccount proves the success callback was not called.
        assertNull(wrongPassword.existingAccount);
        assertTrue(wrongPassword.error != null && !wrongPassword.error.isEmpty());

        final Result taken = new Result();
        // This address already has an account on the test server, so creation fails.
        AccountHelper.INSTANCE.createAccount("grace@example.test", "secret1", null, taken);
        HomeTestSupport.INSTANCE.await(() -> taken.done);
        assertNull(taken.existingAccount);
        assertTrue(taken.error != null && !taken.error.isEmpty());
        assertTrue(FlipboardManager.instance.getUser().isAnonymous());

        final Result created = new Result();
        AccountHelper.INSTANCE.createAccount("ida@example.test", "secret1", null, created);
        HomeTestSupport.INSTANCE.await(() -> created.done);
        // Boolean.FALSE means success was reported with isLogin false, that is, a new account.
        assertEquals(Boolean.FALSE, created.existingAccount);
        assertFalse(FlipboardManager.instance.getUser().isAnonymous());
        // Logging out here keeps the created account from staying signed in for later tests.
        FlipboardManager.logOutUser();
    }
}
