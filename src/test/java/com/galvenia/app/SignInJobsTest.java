package com.galvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in, onboarding and the account screen, each job run from its start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void appStartsOnLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idle();

        assertEquals(View.VISIBLE, login.findViewById(R.id.rootLayout).getVisibility());
        assertTrue(login.findViewById(R.id.phoneNumberInput).isShown());
        assertTrue(login.findViewById(R.id.continueBtn).isShown());
        assertTrue(((TextView) login.findViewById(R.id.termsText)).getText().toString().contains("Terms"));
    }
}
