// A stand-in for the train layout's control server, which drives real trains and can't be had here.
// It keeps one train and its turnouts in memory and speaks the app's protocol over TCP.
// Run: java stubs/TrainServer.java <port> [<train id> <label>...]
// Each line typed on standard input goes to the client as it is (for example "2;7;").

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TrainServer {
    static String trainId;
    static String[] labels;
    static String[] states;
    static int speed = 0;
    static String direction = "Forward";
    static boolean headlight = false;
    static boolean mute = false;
    static int current = -1;
    static volatile OutputStream client;

    public static void main(String[] args) throws IOException {
        trainId = args.length > 1 ? args[1] : null;
        labels = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
        states = new String[labels.length];
        Arrays.fill(states, "bottom");
        Thread typed = new Thread(TrainServer::forwardTyped);
        typed.setDaemon(true);
        typed.start();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("client " + socket.getRemoteSocketAddress());
                    serve(socket);
                } catch (IOException e) {
                    System.out.println("connection lost: " + e.getMessage());
                }
                client = null;
            }
        }
    }

    static void serve(Socket socket) throws IOException {
        client = socket.getOutputStream();
        if (trainId == null) {
            send("0;");
            return;
        }
        send("3;" + trainId + ";" + labels.length + ";" + join(labels));
        // A command comes a byte at a time with no terminator: what arrives before a pause is one.
        socket.setSoTimeout(150);
        InputStream in = socket.getInputStream();
        StringBuilder command = new StringBuilder();
        while (true) {
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException pause) {
                if (command.length() > 0) {
                    execute(command.toString());
                    command.setLength(0);
                }
                continue;
            }
            if (b < 0) {
                System.out.println("client closed the connection");
                return;
            }
            command.append((char) b);
        }
    }

    static void execute(String command) throws IOException {
        System.out.println("got  " + command);
        String[] part = command.split(";");
        switch (part[0]) {
            case "1": speed++; break;
            case "2": speed = Math.max(0, speed - 1); break;
            case "3": speed = 0; break;
            case "4": direction = "Forward"; break;
            case "5": direction = "Reverse"; break;
            case "9": headlight = !headlight; break;
            case "10": mute = !mute; break;
            case "6":
                int n = Integer.parseInt(part[1]);
                if (n >= 0 && n < states.length) {
                    states[n] = states[n].equals("top") ? "bottom" : "top";
                    current = n;
                }
                break;
        }
        send("1;" + trainId + ";" + speed + ";" + direction + ";" + headlight + ";" + mute + ";false;"
                + current + ";" + states.length + ";" + join(states));
    }

    static String join(String[] fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) text.append(field).append(';');
        return text.toString();
    }

    static synchronized void send(String message) throws IOException {
        OutputStream out = client;
        if (out == null) {
            System.out.println("no client for " + message);
            return;
        }
        out.write(message.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        System.out.println("sent " + message);
    }

    static void forwardTyped() {
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.US_ASCII));
        try {
            for (String line; (line = typed.readLine()) != null; ) {
                try {
                    send(line);
                } catch (IOException e) {
                    System.out.println("could not send " + line + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            System.out.println("standard input: " + e.getMessage());
        }
    }
}
