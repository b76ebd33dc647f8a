package me.jaldavan.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The input rules the register, login, phone and identity screens check before they call the
 * server: phone numbers (mainland and overseas), codes and ID numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidateUtilsTest {

    @Test
    public void phoneNumbers() {
        for (String ok : new String[]{"13812345678", "14512345678", "15912345678", "17712345678", "18812345678"}) {
            assertTrue(ok, ValidateUtils.validatePhone(ok, true));
        }
        for (String bad : new String[]{"12812345678", "1381234567", "138123456789", "23812345678", "1381234567a", ""}) {
            assertFalse(bad, ValidateUtils.validatePhone(bad, true));
        }
        // Overseas numbers (another area code): 6 to 12 digits.
        assertTrue(ValidateUtils.validatePhone("912345", false));
        assertTrue(ValidateUtils.validatePhone("912345678901", false));
        assertFalse(ValidateUtils.validatePhone("91234", false));
        assertFalse(ValidateUtils.validatePhone("9123456789012", false));
        assertFalse(ValidateUtils.validatePhone("+85291234567", false));
    }

    @Test
    public void authCodes() {
        assertTrue(ValidateUtils.validateAuthCode("0427"));
        assertFalse(ValidateUtils.validateAuthCode("042"));
        assertFalse(ValidateUtils.validateAuthCode("04a7"));
        assertFalse(ValidateUtils.validateAuthCode(""));
    }

    @Test
    public void idNumbers() {
        // The identity step upper-cases the number and checks its form here; the check digit is
        // the real-name check's, on the server (ApiServerPathsTest.identityCheck).
        assertTrue(ValidateUtils.validateIDCard("11010519491231002X"));
        assertTrue(ValidateUtils.validateIDCard("110105194912310021"));
        assertFalse(ValidateUtils.validateIDCard("11010519491231002"));
        assertFalse(ValidateUtils.validateIDCard("1101051949123100211"));
        assertFalse(ValidateUtils.validateIDCard("11010519491231002Y"));
        assertFalse(ValidateUtils.validateIDCard("X10105194912310021"));
    }
}
