// Stand-in for the game server, which is not part of this project and cannot be had here. It is not
// a game: it plays the commands a scenario file lists, encoded as PacketReader reads them, and prints
// the handshake and every record the client sends, decoded by the layouts in PacketWriter.
//
// Start (Java 17, no build): java stubs/server/GameServer.java [scenario] [port] [--keep] [--timeout=SECONDS]
//   scenario  default stubs/server/scenario.txt; port default 4404 (the port the client names).
//   --keep    serve one client after another instead of exiting after the first.
//   --timeout how long to wait for a client, for each `wait` line and for the client to leave
//             after the scenario has ended (default 600 s).
// It listens on the loopback address only and serves one connection at a time.
//
// Scenario syntax: plain text, one step a line, `#` starts a comment (outside quotes).
//   cmd N  fields...   command byte N (0..255), then the fields
//   el N   fields...   a nested element: its type byte N, then the fields
//   fields...          more fields of the current command (a line that starts with a field)
//   escape on|off|reset  the same as cmd 39 | cmd 38 | cmd 37
//   wait M [M...]      flush, then hold the rest until the client sends a record with marker M
//                      (one character, e.g. `wait e`; several markers: any of them)
//   sleep MS           flush, then pause MS milliseconds
// Fields are TYPE:VALUE: byte, short, int, long (decimal, or hex as 0x..; negatives allowed),
// utf (modified UTF-8 with a two-byte length, as readUTF; quote text with spaces: utf:"a b",
// \" and \\ inside quotes), hex (raw bytes, e.g. hex:7d7e), file (an int length, then the bytes of
// the file; the path is relative to the scenario file).
// Escaping: after it sends command 39 every byte 0x7D or 0x7E it writes goes out as 0x7D followed
// by (byte ^ 0x20); command 38 stops that, and 37 returns to the starting state (off).

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class GameServer {

    /** One scenario step: bytes to send (after an optional command byte), a wait or a pause. */
    record Step(int line, int cmd, byte[] data, String markers, long sleepMs) {}

    static long timeoutMs = 600_000;

    public static void main(String[] args) throws Exception {
        String scenario = "stubs/server/scenario.txt";
        int port = 4404;
        boolean keep = false;
        int positional = 0;
        for (String a : args) {
            if (a.equals("--keep")) keep = true;
            else if (a.startsWith("--timeout=")) timeoutMs = Long.parseLong(a.substring(10)) * 1000;
            else if (positional++ == 0) scenario = a;
            else port = Integer.parseInt(a);
        }
        List<Step> steps = parse(Paths.get(scenario));
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout((int) timeoutMs);
            System.out.println("stand-in: " + steps.size() + " steps from " + scenario + ", listening on "
                    + server.getLocalSocketAddress());
            do {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (SocketTimeoutException e) {
                    System.out.println("stand-in: no client came within the timeout");
                    break;
                }
                serve(socket, steps);
            } while (keep);
        }
        System.out.println("stand-in: done");
    }

    // ---- playing a scenario to one client ----

    static void serve(Socket socket, List<Step> steps) throws InterruptedException {
        System.out.println("stand-in: client connected from " + socket.getRemoteSocketAddress());
        BlockingQueue<Character> received = new LinkedBlockingQueue<>();
        Thread reader = null;
        try (socket) {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            reader = new Thread(() -> readRecords(in, received), "records");
            reader.start();
            Escaper out = new Escaper(new BufferedOutputStream(socket.getOutputStream()));
            if (!await(received, "m", "the handshake")) return;
            for (Step step : steps) {
                if (step.markers() != null) {
                    out.flush();
                    if (!await(received, step.markers(), "a record " + step.markers() + " (line " + step.line() + ")")) return;
                } else if (step.sleepMs() > 0) {
                    out.flush();
                    Thread.sleep(step.sleepMs());
                } else {
                    if (step.cmd() >= 0) {
                        out.write(step.cmd());
                        // Commands 37 to 39 change the escaping of every byte written after them.
                        if (step.cmd() >= 37 && step.cmd() <= 39) out.escaping = step.cmd() == 39;
                        System.out.println("server> cmd " + step.cmd() + (step.cmd() == 39 ? " (escaping on)"
                                : step.cmd() == 38 || step.cmd() == 37 ? " (escaping off)" : "") + "  [line " + step.line() + "]");
                    }
                    out.write(step.data());
                }
            }
            out.flush();
            System.out.println("stand-in: scenario ended; waiting for the client to disconnect");
            reader.join(timeoutMs);
            if (reader.isAlive()) System.out.println("stand-in: timeout; closing the connection");
        } catch (IOException e) {
            System.out.println("stand-in: connection lost: " + e.getMessage());
        } finally {
            if (reader != null) reader.join(2000);
        }
    }

    /** Waits for a record whose marker is one of markers; false when the client left or time ran out. */
    static boolean await(BlockingQueue<Character> received, String markers, String what) throws InterruptedException {
        System.out.println("stand-in: waiting for " + what);
        while (true) {
            Character m = received.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (m == null) {
                System.out.println("stand-in: timeout waiting for " + what);
                return false;
            }
            if (m == 0) {
                received.add(m); // keep the end mark for a later wait
                return false;
            }
            if (markers.indexOf(m) >= 0) return true;
        }
    }

    /** Writes bytes, stuffing 0x7D and 0x7E while escaping is on. */
    static class Escaper extends FilterOutputStream {
        boolean escaping;

        Escaper(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            b &= 0xFF;
            if (escaping && (b == 0x7D || b == 0x7E)) {
                out.write(0x7D);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) write(b[i]);
        }
    }

    // ---- printing what the client sends ----

    /** Fixed layouts from PacketWriter: marker, field types (b byte, s short, i int, u UTF), name. */
    static final Map<Character, String[]> LAYOUTS = new HashMap<>();
    static {
        String[] table = {
            "u bbbb handshake-key", "m ssss display-size(screen-w,h,content-w,h)", "o - rms-full",
            "e su action-link", "f ssb action-checkbox", "h ssi action-combobox", "s sb action-message-box",
            "c sss action-page-gallery", "~ sss action-tab-panel", "| ssu action-textfield",
            "j ss animation-mark", "p uu platform-request-answer", "l ub image-status", "k u get-image",
            "x bub resource-state", "w bu resource-get", "{ u echo", "t ub file-accept-result",
        };
        for (String row : table) {
            String[] p = row.split(" ");
            LAYOUTS.put(p[0].charAt(0), new String[] {p[1].equals("-") ? "" : p[1], p[2]});
        }
    }

    static void readRecords(DataInputStream in, BlockingQueue<Character> received) {
        try {
            int m;
            while ((m = in.read()) >= 0) {
                StringBuilder line = new StringBuilder("client> " + (char) m + " ");
                if (!decode((char) m, in, line)) {
                    Thread.sleep(200);
                    byte[] rest = new byte[in.available()];
                    in.readFully(rest);
                    System.out.println("client> unknown marker " + hex(new byte[] {(byte) m}, 1) + ", then raw: " + hex(rest, rest.length));
                    System.out.println("stand-in: unknown record; decoding of this connection stopped");
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) >= 0; ) System.out.println("client> raw: " + hex(buf, n));
                    break;
                }
                System.out.println(line);
                received.add((char) m);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("stand-in: reading ended: " + e);
        } finally {
            System.out.println("stand-in: client disconnected");
            received.add((char) 0);
        }
    }

    /** Appends the decoded fields of one record; false for a marker (or value type) not in PacketWriter. */
    static boolean decode(char m, DataInputStream in, StringBuilder sb) throws IOException {
        String[] layout = LAYOUTS.get(m);
        if (layout != null) {
            sb.append(layout[1]);
            fields(in, layout[0], sb);
            return true;
        }
        switch (m) {
            case 'd', 'r' -> { // screen/menu id, button/item id, count, then count value records
                sb.append(m == 'd' ? "action-button" : "action-menu");
                fields(in, "ss", sb);
                int count = (int) field(in, 's', sb);
                for (int i = 0; i < count; i++) if (!valueRecord(in, sb)) return false;
            }
            case '}' -> {
                sb.append("location");
                if (field(in, 'b', sb) == 5) fields(in, "ddfffiffl", sb).append(" end=").append(in.readByte());
            }
            case '+' -> {
                sb.append("chat-command");
                fields(in, "ss", sb);
                long k = field(in, 'b', sb);
                if (k == 4) fields(in, "u", sb);
                if (k == 5) {
                    long kind = field(in, 'b', sb);
                    fields(in, "s", sb);
                    if (kind == 11 || kind == 12 || kind == 16) fields(in, "l", sb);
                    if (kind == 16) fields(in, "u", sb);
                }
            }
            case 'y' -> list(in, fields(in, "b", sb.append("resource-list")), in.readUnsignedShort(), "u");
            case 'b' -> list(in, sb.append("gcm-registration-id").append(" ").append(quote(in.readUTF())), in.readUnsignedShort(), "uu");
            case 'v' -> list(in, sb.append("app-info"), in.readUnsignedByte(), "uu");
            case 'n' -> list(in, sb.append("rms-images"), in.readUnsignedByte(), "u");
            case 'z' -> {
                int n = in.readUnsignedByte();
                sb.append("client-properties n=").append(n);
                for (int i = 0; i < n; i++) sb.append(" ").append(in.readUTF()).append("=").append(in.readByte() == 0 ? "null" : quote(in.readUTF()));
            }
            case 'q' -> sb.append("param ").append(in.readShort()).append(" ").append(in.readByte() == 0 ? "null" : quote(in.readUTF()));
            case '*' -> {
                sb.append("script-ajax");
                fields(in, "sb", sb);
                values(in, sb);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A value record after 'd' or 'r': element id, type tag, payload (PacketWriter/Button.submitValues). */
    static boolean valueRecord(DataInputStream in, StringBuilder sb) throws IOException {
        sb.append(" | id=").append(in.readShort());
        int type = in.readByte();
        switch (type) {
            case 2 -> sb.append(" checkbox=").append(in.readByte());
            case 22 -> sb.append(" radio=").append(in.readInt());
            case 6 -> sb.append(" text=").append(quote(in.readUTF()));
            case 3, 5 -> sb.append(type == 3 ? " select-box=" : " select-list=").append(in.readInt());
            case 12 -> sb.append(" photo=").append(skip(in, in.readInt())).append(" bytes");
            case 13 -> sb.append(" file=").append(in.readByte() == 0 ? "none" : quote(in.readUTF()) + " " + skip(in, in.readInt()) + " bytes");
            case 23 -> values(in, sb.append(" script"));
            default -> {
                sb.append(" value type ").append(type).append(" ");
                return false;
            }
        }
        return true;
    }

    /** PacketWriter.writeValues: byte 3, then type bytes (1 + UTF, 2 + int, 3 map and 4 list up to their own 0, others bare) up to a 0. */
    static void values(DataInputStream in, StringBuilder sb) throws IOException {
        sb.append(" values(").append(in.readByte()).append(")");
        nested(in, sb);
    }

    static void nested(DataInputStream in, StringBuilder sb) throws IOException {
        for (int t; (t = in.readByte()) != 0; ) {
            if (t == 3 || t == 4) {
                nested(in, sb.append(t == 3 ? " {" : " ["));
                sb.append(t == 3 ? " }" : " ]");
            } else {
                sb.append(" ").append(t == 1 ? quote(in.readUTF()) : t == 2 ? "int " + in.readInt() : "type " + t);
            }
        }
    }

    static void list(DataInputStream in, StringBuilder sb, int n, String spec) throws IOException {
        sb.append(" n=").append(n);
        for (int i = 0; i < n; i++) fields(in, spec, sb);
    }

    static StringBuilder fields(DataInputStream in, String spec, StringBuilder sb) throws IOException {
        for (char c : spec.toCharArray()) field(in, c, sb);
        return sb;
    }

    /** Reads and appends one field; returns its numeric value (0 for text). */
    static long field(DataInputStream in, char type, StringBuilder sb) throws IOException {
        long v = 0;
        String s;
        switch (type) {
            case 'b' -> s = String.valueOf(v = in.readByte());
            case 's' -> s = String.valueOf(v = in.readShort());
            case 'i' -> s = String.valueOf(v = in.readInt());
            case 'l' -> s = String.valueOf(v = in.readLong());
            case 'f' -> s = String.valueOf(in.readFloat());
            case 'd' -> s = String.valueOf(in.readDouble());
            default -> s = quote(in.readUTF());
        }
        sb.append(" ").append(s);
        return v;
    }

    static long skip(DataInputStream in, int n) throws IOException {
        in.skipNBytes(Math.max(n, 0));
        return n;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String hex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(String.format("%02x", b[i] & 0xFF));
        return sb.toString();
    }

    // ---- reading the scenario ----

    static List<Step> parse(Path file) throws IOException {
        List<Step> steps = new ArrayList<>();
        List<String> lines = Files.readAllLines(file);
        for (int n = 1; n <= lines.size(); n++) {
            List<String> t = tokens(lines.get(n - 1));
            if (t.isEmpty()) continue;
            try {
                String head = t.get(0);
                switch (head) {
                    case "cmd", "el" -> {
                        int code = (int) number(t.get(1));
                        byte[] data = encode(t.subList(2, t.size()), file);
                        if (head.equals("cmd")) {
                            if (code < 0 || code > 255) throw new IllegalArgumentException("command out of range");
                            steps.add(new Step(n, code, data, null, 0));
                        } else {
                            byte[] el = new byte[data.length + 1];
                            el[0] = (byte) code;
                            System.arraycopy(data, 0, el, 1, data.length);
                            steps.add(new Step(n, -1, el, null, 0));
                        }
                    }
                    case "escape" -> steps.add(new Step(n, switch (t.get(1)) {
                        case "on" -> 39;
                        case "off" -> 38;
                        case "reset" -> 37;
                        default -> throw new IllegalArgumentException("escape on|off|reset");
                    }, new byte[0], null, 0));
                    case "wait" -> {
                        StringBuilder markers = new StringBuilder();
                        for (String m : t.subList(1, t.size())) {
                            if (m.length() != 1) throw new IllegalArgumentException("a marker is one character: " + m);
                            markers.append(m);
                        }
                        if (markers.length() == 0) throw new IllegalArgumentException("wait needs a marker");
                        steps.add(new Step(n, -1, null, markers.toString(), 0));
                    }
                    case "sleep" -> steps.add(new Step(n, -1, null, null, Math.max(1, number(t.get(1)))));
                    default -> {
                        if (!head.contains(":")) throw new IllegalArgumentException("unknown step " + head);
                        steps.add(new Step(n, -1, encode(t, file), null, 0));
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
        return steps;
    }

    static byte[] encode(List<String> fields, Path scenario) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String f : fields) {
            int colon = f.indexOf(':');
            if (colon < 0) throw new IllegalArgumentException("field without a type: " + f);
            String type = f.substring(0, colon), value = f.substring(colon + 1);
            switch (type) {
                case "byte" -> out.writeByte((int) number(value));
                case "short" -> out.writeShort((int) number(value));
                case "int" -> out.writeInt((int) number(value));
                case "long" -> out.writeLong(number(value));
                case "utf" -> out.writeUTF(value);
                case "hex" -> out.write(HexFormat.of().parseHex(value));
                case "file" -> {
                    Path dir = scenario.toAbsolutePath().getParent();
                    byte[] content = Files.readAllBytes(dir.resolve(value));
                    out.writeInt(content.length);
                    out.write(content);
                }
                default -> throw new IllegalArgumentException("unknown field type " + type);
            }
        }
        return bytes.toByteArray();
    }

    static long number(String s) {
        return s.startsWith("0x") || s.startsWith("-0x") ? Long.parseLong(s.replace("0x", ""), 16) : Long.parseLong(s);
    }

    /** Splits a line at blanks; quotes group text (\" and \\ escape), # outside a token starts a comment. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0, n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '#') break;
            StringBuilder tok = new StringBuilder();
            while (i < n && !Character.isWhitespace(line.charAt(i))) {
                c = line.charAt(i++);
                if (c != '"') {
                    tok.append(c);
                    continue;
                }
                while (i < n && (c = line.charAt(i++)) != '"') {
                    if (c == '\\' && i < n && (line.charAt(i) == '"' || line.charAt(i) == '\\')) c = line.charAt(i++);
                    tok.append(c);
                }
            }
            out.add(tok.toString());
        }
        return out;
    }
}
