package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import flipboard.ServerTest;
import flipboard.gui.UsernameEditText;
import flipboard.service.FlipboardManager;
import flipboard.util.AccountHelper;

public class AccountLoginRulesTest extends ServerTest {

    /** What a LoginResultListener heard. */
    static class Result implements AccountHelper.LoginResultListener {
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
    public void emailLoginMakesTheAccountTheCurrentUser() throws Exception {
        FlipboardManager.logOutUser();
        final Result result = new Result();
        AccountHelper.INSTANCE.loginWithEmail("ada@example.test", "lovelace", null, result);
        assertTrue(ScreensTestSupport.await(() -> result.done));
        assertEquals(Boolean.TRUE, result.existingAccount);
        assertEquals("u1", FlipboardManager.instance.getUser().uid);
        FlipboardManager.logOutUser();
    }

    @Test
    public void loginAndSignUpErrorsCarryTheServersMessage() throws Exception {
        FlipboardManager.logOutUser();
        final Result wrongPassword = new Result();
        AccountHelper.INSTANCE.loginWithEmail("ada@example.test", "babbage", null, wrongPassword);
        assertTrue(ScreensTestSupport.await(() -> wrongPassword.done));
        assertNull(wrongPassword.existingAccount);
        assertTrue(wrongPassword.error != null && !wrongPassword.error.isEmpty());

        final Result taken = new Result();
        AccountHelper.INSTANCE.createAccount("grace@example.test", "secret1", null, taken);
        assertTrue(ScreensTestSupport.await(() -> taken.done));
        assertNull(taken.existingAccount);
        assertTrue(taken.error != null && !taken.error.isEmpty());
        assertTrue(FlipboardManager.instance.getUser().isAnonymous());

        final Result created = new Result();
        AccountHelper.INSTANCE.createAccount("ida@example.test", "secret1", null, created);
        assertTrue(ScreensTestSupport.await(() -> created.done));
        assertEquals(Boolean.FALSE, created.existingAccount);
        assertFalse(FlipboardManager.instance.getUser().isAnonymous());
        FlipboardManager.logOutUser();
    }

    @Test
    public void usernameStatesFollowTheText() {
        UsernameEditText username = new UsernameEditText(RuntimeEnvironment.getApplication());
        final List<UsernameEditText.State> states = new ArrayList<>();
        username.setOnStateChangedListener((previous, current) -> states.add(current));

        assertEquals(UsernameEditText.State.EMPTY, username.getState());
        username.setText("ad");
        assertEquals(UsernameEditText.State.INVALID_USERNAME, username.getState());
        username.setText("ada_99");
        assertEquals(UsernameEditText.State.VALID_USERNAME, username.getState());
        username.setText("ada lovelace");
        assertEquals(UsernameEditText.State.INVALID_USERNAME, username.getState());
        username.setText("");
        assertEquals(UsernameEditText.State.EMPTY, username.getState());
        // Empty input counts as valid once allowed (the name is then left as it is).
        username.setAllowEmptyInput(true);
        assertEquals(UsernameEditText.State.VALID_USERNAME, username.getState());
        assertEquals(5, states.size());
    }
}
