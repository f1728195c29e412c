/*
 * Hosts the app under Robolectric against a live server named by -Dserver. It fills in IPSelect,
 * saves that screen as a PNG, opens the control screen from the started intent and waits for the
 * server's first message. A failed connection's dialog is printed and closed with OK. Otherwise
 * each name in -Dtaps is clicked in order, with the speed text printed after it, and a screen that
 * is still open has its train, speed and turnout labels printed and is saved as a second PNG.
 */
package com.RR.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: Robolectric hosts the app against a running server.
 * mvn test -Dtest=RunApp -Dserver=HOST:PORT [-Dtaps=faster_btn,light_btn,to_btn2]
 * A tall screen, so that each PNG under target/ shows every control.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h800dp")
public class RunApp {

    @Test
    public void run() throws Exception {
        // The value is split at ':' into host and port, which are typed into IPSelect as text.
        String[] server = System.getProperty("server", "127.0.0.1:4040").split(":");
        IPSelect select = IPSelectTest.connect(server[0], server[1]);
        save(select, "target/ipselect.png");
        ClientActivity screen = Robolectric.buildActivity(ClientActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        ClientActivityTest.receive();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // OK finishes the screen, so the taps are then skipped and the run ends with the closed
        // message.
        if (error != null && error.isShowing()) {
            System.out.println(shadowOf(error).getMessage() + " Pressing OK.");
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ClientActivityTest.receive();
        }
        for (String tap : System.getProperty("taps", "").split(",")) {
            // The default empty property splits into one empty name, which is skipped, and no tap
            // is made once the screen is finishing.
            if (tap.isEmpty() || screen.isFinishing()) continue;
            // getIdentifier turns a name such as faster_btn into that view's resource id in the
            // app's package.
            screen.findViewById(screen.getResources().getIdentifier(tap, "id", "com.RR.client")).performClick();
            ClientActivityTest.receive();
            System.out.println("tapped " + tap + ": " + text(screen, R.id.speed_tv));
        }
        if (screen.isFinishing()) {
            System.out.println("The control screen closed.");
            return;
        }
        System.out.println("Train " + text(screen, R.id.trainNum_tv) + ", " + text(screen, R.id.speed_tv));
        int[] labels = {R.id.to1_label, R.id.to2_label, R.id.to3_label, R.id.to4_label, R.id.to5_label, R.id.to6_label};
        for (int id : labels) System.out.println("  " + text(screen, id));
        save(screen, "target/client.png");
        screen.finish();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void save(Activity screen, String file) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole window, decor included, into the bitmap; the NATIVE graphics mode on the
        // class is what makes this render real pixels.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
