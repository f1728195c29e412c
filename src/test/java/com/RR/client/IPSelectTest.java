/*
 * Tests the address screen through connect, which fills in host and port and presses Connect;
 * ClientActivityTest and RunApp use the same helper and take the intent it starts to open the
 * control screen. A valid address starts ClientActivity with an InetSocketAddress extra and
 * finishes the address screen, while a bad port shows an error dialog and starts nothing.
 */
package com.RR.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IPSelectTest {

    /** Types a host and a port into a new IPSelect and presses Connect. */
    static IPSelect connect(String host, String port) {
        IPSelect screen = Robolectric.buildActivity(IPSelect.class).setup().get();
        ((EditText) screen.findViewById(R.id.ip_addr)).setText(host);
        ((EditText) screen.findViewById(R.id.port_et)).setText(port);
        screen.findViewById(R.id.connect_btn).performClick();
        return screen;
    }

    @Test
    public void connectStartsTheControlScreenWithTheAddress() {
        IPSelect screen = connect("127.0.0.1", "4040");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), next.getComponent().getClassName());
        // InetSocketAddress equality compares host and port, so this checks that both fields came
        // through.
        assertEquals(new InetSocketAddress("127.0.0.1", 4040), next.getExtras().get("com.RR.client.connection"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badPortShowsTheErrorAndStartsNothing() {
        // An empty port, one that is not a number, and one past the highest TCP port, 65535.
        for (String port : new String[] {"", "abc", "65536"}) {
            IPSelect screen = connect("127.0.0.1", port);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(port, dialog != null && dialog.isShowing());
            assertEquals("The address or port is not valid.", shadowOf(dialog).getMessage());
            assertNull(port, shadowOf(screen).getNextStartedActivity());
            assertFalse(port, screen.isFinishing());
            // Dismissed so that, if the next port showed no dialog, getLatestAlertDialog would
            // return this closed one and the isShowing check would fail.
            dialog.dismiss();
        }
    }
}
