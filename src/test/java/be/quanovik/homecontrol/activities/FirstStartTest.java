/*
 * Robolectric test of a first start on wifi: it walks from the launch activity through the terms
 * screen and the access-control question to the connection page of HomeActivity, checking each
 * step.
 */
package be.quanovik.homecontrol.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /** A fresh start shows the terms; accepting asks about access control; answering shows the connection screen. */
    @Test
    public void termsThenAccessQuestionThenConnectionScreen() {
        wifiConnected();
        Activity first = startHome().get();
        // The launch activity finishes at once; the test then follows the screen it started.
        assertTrue(first.isFinishing());
        Activity terms = startNext(first);
        assertTrue(terms instanceof AcceptTacActivity);

        terms.findViewById(R.id.button_accepttac).performClick();
        // The accept click's effects get idle() before the next activity is read.
        idle();
        HomeActivity home = (HomeActivity) startNext(terms);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question != null && question.isShowing());

        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The page can appear after the click has returned, so the test waits up to 5000 ms for
        // it.
        await("connection screen", 5000, () -> shownPage(home) instanceof ConnectionInfoFragment);
        assertNotNull(home.findViewById(R.id.drawer_layout));
    }
}
