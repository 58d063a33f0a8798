/*
 * Stand-in for the SigBuster update server, which can't be had here. It serves the files of one
 * folder: GET /updates/sigbuster/<name> answers with the bytes of <folder>/<name>, anything else
 * with 404. Run it with: java stubs/UpdateServer.java <port> <folder>
 * and point SigBuster's update URLs at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String prefix = "/updates/sigbuster/";
        // Paths outside the prefix find no context, and the server answers them with 404.
        server.createContext(prefix, exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(prefix.length()));
            boolean found = file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found\n".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update server serving " + folder + " on port " + server.getAddress().getPort());
    }
}
