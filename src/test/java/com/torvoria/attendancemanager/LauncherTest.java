/*
 * Builds the drawer activity through its full lifecycle under Robolectric and checks what a first
 * launch shows: the home fragment in the content frame, a sign-in dialog already on screen whose
 * companies spinner holds two entries, and the circular progress bar.
 */
package com.torvoria.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensHomeWithSignInDialog() {
        AttendanceDrawer activity = Robolectric.buildActivity(AttendanceDrawer.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity);
        // The dialog is read as the latest one Robolectric recorded, so it must be the sign-in
        // dialog and nothing shown after it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        Spinner companies = (Spinner) dialog.findViewById(R.id.companies_spinner);
        // Two entries is the fixed expectation for the companies list at first launch.
        assertEquals(2, companies.getCount());
        assertNotNull(activity.findViewById(R.id.holoCircularProgressBar1));
    }
}
