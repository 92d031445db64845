/*
 * Starts a PortalServer on port 18080, loaded from a users file, and a DriveServer on 18081. It
 * then takes AttendanceDrawer through setup, draws its window into a bitmap, draws any showing
 * dialog centred over it, saves the image as a PNG and prints every visible non-empty text. Both
 * servers are stopped in finally, so a failure does not leave the ports bound.
 */
package com.torvoria.attendancemanager;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import standin.DriveServer;
import standin.PortalServer;

/**
 * The start command (README): runs the stand-in servers, launches AttendanceDrawer in
 * Robolectric, saves target/start.png and prints the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalServer portal = PortalServer.start(18080, Paths.get("stubs/servers/portal-users.txt"));
        DriveServer drive = DriveServer.start(18081);
        try {
            AttendanceDrawer activity = Robolectric.buildActivity(AttendanceDrawer.class).setup().get();
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the size the decor view got during setup's layout.
            // Bitmap.createBitmap throws if either side is 0.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            System.out.println("Screen: " + activity.getTitle());
            printTexts(decor);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                // A dialog has its own window, so drawing the decor view does not include it. The
                // canvas is shifted so the dialog lands in the middle of the screen image.
                canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                System.out.println("Dialog:");
                printTexts(dialogView);
            }
            // FileOutputStream fails if the target folder does not exist.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            portal.stop();
            drive.stop();
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped together
     * with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
