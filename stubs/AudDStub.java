// A stand-in for the AudD music recognition API, which can't be reached from here: it lets the app
// run and be tested on this machine. It knows the clips in one folder, each clip file beside a
// JSON file of its track (title, artist, album, song_link) under the same name, and recognizes an
// uploaded clip by its SHA-256 digest. It answers the standard method ("/") with the track and the
// humming method ("/recognizeWithOffset/") with a one-candidate list, an unknown clip with
// "result":null and a request without a file with "status":"error".
// Run: java stubs/AudDStub.java PORT FOLDER   (it listens on the loopback address only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class AudDStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, String> tracks = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(args[1]))) {
            for (Path clip : files) {
                String name = clip.getFileName().toString();
                Path track = clip.resolveSibling(name.replaceFirst("\\.[^.]*$", "") + ".json");
                if (!name.endsWith(".json") && Files.exists(track))
                    tracks.put(digest(Files.readAllBytes(clip)), Files.readString(track).trim());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, tracks));
        server.start();
        System.out.println("AudD stand-in on port " + port + ", " + tracks.size() + " known clip(s)");
    }

    static void answer(HttpExchange exchange, Map<String, String> tracks) throws IOException {
        boolean humming = exchange.getRequestURI().getPath().startsWith("/recognizeWithOffset");
        byte[] clip = filePart(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        String reply;
        if (clip == null) {
            reply = "{\"status\":\"error\",\"error\":{\"error_code\":700,\"error_message\":\"No file was sent\"}}";
        } else {
            String track = tracks.get(digest(clip));
            String result = track == null ? "null" : humming ? "{\"count\":1,\"list\":[" + track + "]}" : track;
            reply = "{\"status\":\"success\",\"result\":" + result + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The content of the multipart/form-data part named "file", or null. The body is read one
     * character a byte, so the part's bytes come back unchanged.
     */
    static byte[] filePart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary="))
            return null;
        String delimiter = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int next = text.indexOf(delimiter, start + delimiter.length());
            if (next < 0)
                return null;
            String part = text.substring(start + delimiter.length(), next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\""))
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            start = next;
        }
        return null;
    }

    static String digest(byte[] clip) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(clip));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
