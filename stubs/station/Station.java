// Stand-in for the radio stations the app's station lists point at (a SHOUTcast v1-like server on
// 127.0.0.1). Run: java stubs/station/Station.java [port=8000] [audio file] [bitrate=128] [max listeners=32]
//   /stream      the audio file looped as a live stream, at the bitrate; each connection is a listener
//   /live        the same stream under a second name
//   /7.html      currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
//   /listen.m3u  a playlist file naming /live
//   /tone.wav    a generated tone (also the stream when no audio file is given); /NAME: files beside the audio file
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

/**
 * Serves an audio file, looped as an endless stream, on the loopback address only, with one thread
 * per connection. Shared counters track listeners, and the /7.html stats line reports them.
 */
public class Station {
    static int port, bitrate, maxListeners;
    static byte[] audio, tone = tone();
    static String title = "Stand-in tone";
    static Path dir;
    static final AtomicInteger listeners = new AtomicInteger(), peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        audio = tone;
        if (args.length > 1) {
            Path file = Paths.get(args[1]).toAbsolutePath();
            audio = Files.readAllBytes(file);
            title = file.getFileName().toString();
            dir = file.getParent();
        }
        bitrate = args.length > 2 ? Integer.parseInt(args[2]) : 128;
        maxListeners = args.length > 3 ? Integer.parseInt(args[3]) : 32;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Station on http://127.0.0.1:" + port + "/stream playing " + title);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String request = in.readLine(), path = request == null ? "/" : request.split(" ")[1];
            while (request != null && !request.isEmpty()) request = in.readLine();
            if (path.equals("/stream") || path.equals("/live")) {
                unique.add(s.getInetAddress().getHostAddress());
                // The max listeners value is only reported and never enforced here, so a
                // connection beyond it still streams, unlike a SHOUTcast server, which refuses it.
                peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
                try {
                    out.write(header(200, type(audio == tone ? "tone.wav" : title), -1));
                    byte[] second = new byte[bitrate * 125];
                    for (int at = 0; ; Thread.sleep(1000)) {
                        for (int i = 0; i < second.length; i++, at = (at + 1) % audio.length) second[i] = audio[at];
                        out.write(second);
                    }
                } finally {
                    listeners.decrementAndGet();
                }
            }
            // Stream status is fixed at 1 in this stub, whereas SHOUTcast reports 0 when no source
            // is connected.
            String stats = listeners.get() + ",1," + peak.get() + "," + maxListeners + "," + unique.size() + "," + bitrate + "," + title;
            byte[] body = path.equals("/7.html") ? ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + stats + "</body></html>").getBytes("UTF-8")
                    : path.equals("/listen.m3u") ? ("#EXTM3U\nhttp://127.0.0.1:" + port + "/live\n").getBytes("UTF-8")
                    : path.equals("/tone.wav") ? tone : null;
            Path file = dir == null || body != null ? null : dir.resolve(path.substring(1)).normalize();
            if (file != null && file.startsWith(dir) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
            out.write(header(body != null ? 200 : 404, type(path), body != null ? body.length : 0));
            if (body != null) out.write(body);
        } catch (Exception e) {
            // the listener went away
        }
    }

    static byte[] header(int code, String type, int length) throws IOException {
        return ("HTTP/1.0 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type + "\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "\r\n").getBytes("UTF-8");
    }

    static String type(String name) {
        return name.endsWith(".html") ? "text/html" : name.endsWith(".m3u") ? "audio/x-mpegurl" : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg";
    }

    // Two seconds of a 440 Hz tone, 8 kHz 8-bit mono WAV
    static byte[] tone() {
        int n = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }
}
