/*
 * Stand-in for the servers the app talks to and that can't be had here (IPTV panels, portals,
 * media hosts). A small HTTP server on this machine, started with a data folder; it computes each
 * answer from that folder and the request. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInServer {

    private final HttpServer server;
    private final File data;

    private StandInServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Media: GET /media/<path> serves <data>/media/<path>.
        server.createContext("/media/", this::media);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(File data, int port) throws IOException {
        return new StandInServer(data, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void media(HttpExchange exchange) throws IOException {
        File file = new File(data, exchange.getRequestURI().getPath().substring(1));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
            send(exchange, 404, "not found".getBytes());
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** By hand: java -cp target/classes standin.StandInServer DATA_FOLDER PORT */
    public static void main(String[] args) throws IOException {
        StandInServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("stand-in server at " + s.baseUrl());
    }
}
