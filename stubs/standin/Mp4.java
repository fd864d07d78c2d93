/*
 * Media bodies for the stand-in server's video and audio paths (Emby, YouTube). Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A file when it exists, else a minimal MP4: an ftyp box and a moov box holding only the movie
 * header (mvhd, version 0, time scale 1000), which gives the duration.
 */
final class Mp4 {

    private Mp4() {
    }

    /** The 132 bytes of an MP4 lasting durationMs. */
    static byte[] of(long durationMs) {
        ByteBuffer b = ByteBuffer.allocate(16 + 8 + 108);
        b.putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200);
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        // version and flags, creation and modification times, time scale, duration; the rest zero.
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt((int) Math.min(Math.max(durationMs, 0), 0xFFFFFFFFL));
        return b.array();
    }

    static void send(HttpExchange exchange, File file, String contentType, long durationMs) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        StandInServer.send(exchange, 200, file.isFile() ? Files.readAllBytes(file.toPath()) : of(durationMs));
    }
}
