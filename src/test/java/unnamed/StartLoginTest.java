package unnamed;

import org.junit.Test;

/** Start with a stored account but no stored password: the login form opens. */
public class StartLoginTest {
    @Test
    public void storedAccountWithoutPasswordOpensLoginForm() {
        MidletRunner.boot("unnamed.StoredAccountMidlet");
        MidletRunner.waitForScreen(LoginForm.class);
    }
}
