/*
 * Checks e-mail, Jabber ID and phone-number rules on accepted and rejected samples. It also checks
 * that the phone search returns start and end offsets and can resume from an end.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ValidatorsTest {
    @Test
    public void emailRules() {
        assertTrue(EmailValidator.isValidEmail("user42@mail.example.com"));
        // An address whose domain has no dot, user@localhost, is rejected.
        assertFalse(EmailValidator.isValidEmail("user@localhost"));
        assertFalse(EmailValidator.isValidEmail("user@example-.com."));
        assertFalse(EmailValidator.isValidEmail("no address at all"));
        assertTrue(EmailValidator.isValidJid("Bob.Smith@jabber.example.org/phone"));
        assertFalse(EmailValidator.isValidJid("bob@exa mple.org"));
        // A bare server name passes as a JID with no local part.
        assertTrue(EmailValidator.isValidJid("jabber.example.org"));
    }

    @Test
    public void phoneRules() {
        assertTrue(PhoneNumbers.isPhoneNumber("+7 (495) 739-70-00"));
        assertFalse(PhoneNumbers.isPhoneNumber("12-34-56"));
        String body = "call +7 495 123-45-67, today, not 1234567890123456789";
        // The match is {start, end}. Searching again from its end finds nothing, so the 19-digit
        // run is not taken as a number.
        int[] match = PhoneNumbers.findPhoneNumber(body, 0);
        assertEquals("+7 495 123-45-67", body.substring(match[0], match[1]));
        // The tel URI keeps only the plus sign and the digits.
        assertEquals("tel:+74951234567", PhoneNumbers.toTelUri(body.substring(match[0], match[1])));
        assertNull(PhoneNumbers.findPhoneNumber(body, match[1]));
    }
}
