package com.garmeren.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESHelpUtilsTest {

    @Test
    public void encodedKeyDecodesOnlyWithTheSameAnswer() {
        String answer = AESHelpUtils.convertStringToUTF8("我的猫");
        String sealed = AESHelpUtils.AES256Encode("5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3", answer);
        assertNotEquals("5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3", sealed);
        assertEquals("5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3", AESHelpUtils.AES256Decrypt(sealed, answer));
        assertNotEquals("5KQwrPbwdL6PhXujxW37FSSQZ1JiwsST4cqQzDeyXtP79zkvFD3",
                AESHelpUtils.AES256Decrypt(sealed, AESHelpUtils.convertStringToUTF8("我的狗")));
        assertNull(AESHelpUtils.AES256Encode("", answer));
    }

    @Test
    public void aPasswordInLettersSealsAndOpens() {
        String sealed = AESHelpUtils.AES256Encode("{\"EncryptedPrivateKey\":\"x\"}", "kitty");
        assertEquals("{\"EncryptedPrivateKey\":\"x\"}", AESHelpUtils.AES256Decrypt(sealed, "kitty"));
        assertNotEquals("{\"EncryptedPrivateKey\":\"x\"}", AESHelpUtils.AES256Decrypt(sealed, "puppy"));
    }
}
