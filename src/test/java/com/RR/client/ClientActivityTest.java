/*
 * Drives the control screen over a real loopback TCP connection, with the test acting as the train
 * server. Before each test, listen binds a ServerSocket. Next, open goes through
 * IPSelectTest.connect, builds ClientActivity from the intent IPSelect started, and accepts the
 * screen's socket into peer and in, so send and press work only after open. send writes a protocol
 * message and pumps the main looper so that what the reader thread posted runs, after which the
 * views are checked. press clicks a view and reads back the exact command bytes, and close
 * finishes the screen and closes both sockets after each test.
 */
package com.RR.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the control screen as IPSelect opens it, with the test as the server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {
    /**
     * Bound to loopback only, on a system-chosen port with a backlog of one; listen makes a fresh
     * one for each test.
     */
    private ServerSocket server;
    /**
     * The screen's end of the connection as accepted by the test; it stays null when the server
     * was closed before open.
     */
    private Socket peer;
    /**
     * Reads, byte for byte, the commands that button presses write.
     */
    private DataInputStream in;
    private ClientActivity screen;

    @Before
    public void listen() throws IOException {
        // Port 0 lets the system pick a free port, read back later with getLocalPort; the backlog
        // of one is what lets openingDoesNotWaitForTheServer fill the queue with two unaccepted
        // sockets.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Makes accept throw after 5 s instead of hanging the run when the screen never connects.
        server.setSoTimeout(5000);
    }

    @After
    public void close() throws IOException {
        // screen is still null when a test failed before building it, so each step of the cleanup
        // is guarded.
        if (screen != null) screen.finish();
        if (peer != null) peer.close();
        server.close();
    }

    /** Opens the control screen through IPSelect and accepts its connection. */
    private void open(int port) throws IOException {
        IPSelect select = IPSelectTest.connect("127.0.0.1", String.valueOf(port));
        screen = Robolectric.buildActivity(ClientActivity.class, shadowOf(select).getNextStartedActivity())
                .setup().get();
        // In failedConnectShowsTheErrorAndOkCloses the server is already closed, so accept is
        // skipped and peer and in stay null.
        if (!server.isClosed()) {
            peer = server.accept();
            // Bounds the blocking reads in press and the -1 checks to 5 s, so a missing command
            // fails the test instead of stalling it.
            peer.setSoTimeout(5000);
            in = new DataInputStream(peer.getInputStream());
        }
    }

    /** Sends a message and runs the screen's handler once ClientRead has posted it. */
    private void send(String message) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write(message.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // The written bytes change nothing on screen by themselves; the handler runs only when
        // receive pumps the main looper.
        receive();
    }

    /** Waits up to 5 s for ClientRead to post to the main looper, then runs what it posted. */
    static void receive() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        // Runs every task posted so far; after a timeout this runs nothing, and the caller's
        // assertions then show what was missed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a view and checks the command that the server reads. */
    private void press(int id, String command) throws IOException {
        screen.findViewById(id).performClick();
        // Exactly command.length() bytes are read, three for "1;7", so each press in a loop checks
        // only its own command and leaves any later bytes for the next; readFully waits for all of
        // them or times out after 5 s.
        byte[] got = new byte[command.length()];
        in.readFully(got);
        assertEquals(command, new String(got, StandardCharsets.US_ASCII));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    private int image(int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons are
        // compared by id rather than by pixels.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectsToTheAddress() throws Exception {
        open(server.getLocalPort());
        assertTrue(peer.isConnected());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void failedConnectShowsTheErrorAndOkCloses() throws Exception {
        // The port is kept before closing, so the screen is sent to a loopback port where nothing
        // listens.
        int port = server.getLocalPort();
        server.close();
        open(port);
        // Waits for the failure to be posted back to the main thread, which is where the dialog
        // appears.
        receive();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("Could not connect to the server.", shadowOf(dialog).getMessage());
        // The screen stays open while the dialog waits for OK.
        assertFalse(screen.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is queued on the main looper, so the looper is run before checking
        // that the screen finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openingDoesNotWaitForTheServer() throws Exception {
        // Two connections that nobody accepts fill the server's queue, so that a third one gets no
        // answer, as from a host that is down.
        try (Socket first = new Socket(); Socket second = new Socket()) {
            first.connect(server.getLocalSocketAddress());
            second.connect(server.getLocalSocketAddress());
            IPSelect select = IPSelectTest.connect("127.0.0.1", String.valueOf(server.getLocalPort()));
            // Timed from the build: setup returning within 5 s shows that the connect does not
            // hold up the main thread while the third connection hangs unanswered.
            long start = System.currentTimeMillis();
            screen = Robolectric.buildActivity(ClientActivity.class, shadowOf(select).getNextStartedActivity())
                    .setup().get();
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void setupSetsTrainAndLabels() throws Exception {
        open(server.getLocalPort());
        // A setup message of type 3 for train 7 with two turnout labels; the third turnout, given
        // no label, shows as "Turnout 3", and later commands carry the train number, here 7.
        send("3;7;2;Main;Yard;");
        assertEquals("7", text(R.id.trainNum_tv));
        assertEquals("Main", text(R.id.to1_label));
        assertEquals("Yard", text(R.id.to2_label));
        assertEquals("Turnout 3", text(R.id.to3_label));
        press(R.id.faster_btn, "1;7");
        assertFalse(screen.isFinishing());
    }

    @Test
    public void setupWithMoreThanSixTurnoutsFinishes() throws Exception {
        open(server.getLocalPort());
        // Seven turnouts are more than the six turnout buttons, and the screen closes.
        send("3;7;7;a;b;c;d;e;f;g;");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void throttleSendsItsCommands() throws Exception {
        open(server.getLocalPort());
        send("3;4;0;");
        int[] ids = {R.id.faster_btn, R.id.slower_btn, R.id.stop_btn, R.id.idle_btn,
                R.id.forward_btn, R.id.reverse_btn, R.id.light_btn, R.id.sound_btn};
        // Stop and idle both send code 3, and each command ends with the train number 4 from the
        // setup message.
        String[] codes = {"1", "2", "3", "3", "4", "5", "9", "10"};
        for (int i = 0; i < ids.length; i++) press(ids[i], codes[i] + ";4");
    }

    @Test
    public void turnoutButtonsSendTheirIndex() throws Exception {
        open(server.getLocalPort());
        int[] ids = {R.id.to_btn1, R.id.to_btn2, R.id.to_btn3, R.id.to_btn4, R.id.to_btn5, R.id.to_btn6};
        // No setup message is sent first: a turnout press sends "6;" and its zero-based index, so
        // to_btn1 gives "6;0".
        for (int i = 0; i < ids.length; i++) press(ids[i], "6;" + i);
    }

    @Test
    public void stateMessageRedrawsTheScreen() throws Exception {
        int[] indicators = {R.id.to1_indicator, R.id.to2_indicator, R.id.to3_indicator,
                R.id.to4_indicator, R.id.to5_indicator, R.id.to6_indicator};
        open(server.getLocalPort());
        // After type 1 and train 7 come speed 5, the direction, light on, sound on, not blocked,
        // current turnout 2, a count of 3 and three states; index 2 shows to3_indicator only, and
        // top shows the on indicator while bottom shows the off one.
        send("1;7;5;Reverse;true;true;false;2;3;top;bottom;top;");
        assertEquals(Color.CYAN, color(R.id.reverse_btn));
        assertEquals(Color.GRAY, color(R.id.forward_btn));
        assertEquals(Color.GRAY, color(R.id.idle_btn));
        assertEquals("Speed = 5", text(R.id.speed_tv));
        assertEquals(android.R.drawable.btn_star_big_on, image(R.id.light_btn));
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, image(R.id.sound_btn));
        for (int i = 0; i < 6; i++)
            assertEquals(i == 2 ? View.VISIBLE : View.INVISIBLE, screen.findViewById(indicators[i]).getVisibility());
        assertEquals(android.R.drawable.button_onoff_indicator_on, image(R.id.to_btn1));
        assertEquals(android.R.drawable.button_onoff_indicator_off, image(R.id.to_btn2));
        assertEquals(android.R.drawable.button_onoff_indicator_on, image(R.id.to_btn3));

        // Speed 0 marks idle whatever the direction, current -1 hides every indicator, and the
        // single state given updates only to_btn1, so to_btn3 keeps its earlier on.
        send("1;7;0;Forward;false;false;false;-1;1;bottom;");
        assertEquals(Color.CYAN, color(R.id.idle_btn));
        assertEquals(Color.GRAY, color(R.id.forward_btn));
        assertEquals("Speed = 0", text(R.id.speed_tv));
        assertEquals(android.R.drawable.btn_star_big_off, image(R.id.light_btn));
        assertEquals(android.R.drawable.ic_lock_silent_mode, image(R.id.sound_btn));
        assertEquals(android.R.drawable.button_onoff_indicator_off, image(R.id.to_btn1));
        assertEquals(android.R.drawable.button_onoff_indicator_on, image(R.id.to_btn3));
        for (int id : indicators) assertEquals(View.INVISIBLE, screen.findViewById(id).getVisibility());

        // A true seventh field replaces the speed text with **BLOCKED**, while the nonzero speed
        // still marks the direction.
        send("1;7;3;Forward;false;false;true;0;0;");
        assertEquals("**BLOCKED**", text(R.id.speed_tv));
        assertEquals(Color.CYAN, color(R.id.forward_btn));

        // Without a closing ';' the last field is read as it came, with nothing of the longer
        // messages before it.
        send("1;7;3;Forward;false;false;false;0;1;top");
        assertEquals(android.R.drawable.button_onoff_indicator_on, image(R.id.to_btn1));
    }

    @Test
    public void serverEndClosesTheScreen() throws Exception {
        // Both "0;" and "2;" followed by the train number finish the screen; each pass opens a new
        // screen and a new connection on the same server.
        for (String end : new String[] {"0;", "2;7;"}) {
            open(server.getLocalPort());
            send(end);
            assertTrue(end, screen.isFinishing());
            // -1 means the screen closed its side of the socket.
            assertEquals(end, -1, in.read());
            // Closed so that the next pass's accept takes a fresh connection into peer.
            peer.close();
        }
    }

    @Test
    public void serverClosingEndsTheReader() throws Exception {
        open(server.getLocalPort());
        long end = System.currentTimeMillis() + 5000;
        while (screen.readThread == null && System.currentTimeMillis() < end) Thread.sleep(5);
        Throwable[] uncaught = new Throwable[1];
        // Installed before the stream is closed, so an exception the reader throws when the stream
        // ends is recorded and fails the test instead of being lost on that thread.
        screen.readThread.setUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        peer.close();
        screen.readThread.join(5000);
        assertFalse(screen.readThread.isAlive());
        assertNull(uncaught[0]);
    }

    @Test
    public void disconnectClosesTheConnection() throws Exception {
        open(server.getLocalPort());
        screen.findViewById(R.id.disconnect_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(-1, in.read());
    }
}
