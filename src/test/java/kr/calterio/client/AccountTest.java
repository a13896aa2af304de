/*
 * Checks account storage through the activity: a saved account comes back on a fresh launch while
 * its password is kept only in sealed form, saving needs both fields filled, a stored password
 * that cannot be read sends the user back to the account page with a notice, and a failed save
 * leaves the earlier account and its ciphertext as they were.
 */
package kr.calterio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.security.Security;

import org.junit.Test;

public class AccountTest extends AppTestBase {

    @Test
    public void savedAccountIsReadBackOnTheNextStart() {
        MainActivity first = launchWithAccount();
        assertEquals("home", first.currentPage);
        assertTrue(prefs().contains("passwordCiphertext"));
        // Every stored value is scanned as text, so the plain password must appear in none of
        // them.
        for (Object value : prefs().getAll().values()) assertFalse(String.valueOf(value).contains("secret1"));
        // Ending the activity and launching a new one makes the fields come from storage, not from
        // the old views.
        host.finish();
        MainActivity second = host.launch();
        assertEquals("alice", second.usernameField.getText().toString());
        assertEquals("secret1", second.passwordField.getText().toString());
        assertEquals("home", second.currentPage);
    }

    @Test
    public void emptyFieldKeepsSaveDisabled() {
        MainActivity activity = host.launch();
        activity.usernameField.setText("alice");
        // With only the username filled, save stays off; it turns on once the password is filled
        // too.
        assertFalse(activity.accountSave.isEnabled());
        activity.passwordField.setText("secret1");
        assertTrue(activity.accountSave.isEnabled());
    }

    @Test
    public void undecryptablePasswordAsksAgain() {
        // commit writes synchronously, so the values are in place before launch; this ciphertext
        // was not sealed under the keystore key, so reading it throws.
        prefs().edit().putString("username", "alice").putBoolean("accountConfigured", true)
                .putString("passwordCiphertext", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==").commit();
        MainActivity activity = host.launch();
        assertEquals("account", activity.currentPage);
        assertEquals("저장된 비밀번호를 읽지 못했어요. 다시 입력해 주세요.", activity.accountIssue.getText().toString());
    }

    @Test
    public void failedSaveRestoresTheEarlierAccount() {
        launchWithAccount();
        // The earlier ciphertext is kept to show that the failed save does not overwrite it.
        String ciphertext = prefs().getString("passwordCiphertext", null);
        MainActivity activity = host.controller.get();
        host.tap("메뉴 열기");
        host.tap("계정 설정");
        // Removing the keystore provider makes sealing the new password fail, so the save must
        // roll back to the earlier username.
        Security.removeProvider("AndroidKeyStore");
        activity.usernameField.setText("bob");
        activity.passwordField.setText("other");
        host.tap("저장");
        assertEquals("alice", prefs().getString("username", null));
        assertEquals(ciphertext, prefs().getString("passwordCiphertext", null));
        assertEquals(View.VISIBLE, activity.passwordNote.getVisibility());
        assertEquals("계정을 저장하지 못했어요. 다시 시도해 주세요.", activity.passwordNote.getText().toString());
    }
}
