/*
 * Stand-in for the trial server, which is the maker's and can't be had here. It hands out trial
 * access, so, like a licence server's stand-in, it always refuses: every POST to
 * /api/prime_music_trial.php is answered 409 after its body is printed. It grants no trial.
 * Run: java stubs/TrialServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class TrialServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/prime_music_trial.php", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            System.out.println("trial request: " + new String(request, StandardCharsets.UTF_8));
            byte[] body = "{\"ok\":false,\"error\":\"trial_used\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(409, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        System.out.println("trial server stand-in on port " + args[0]);
    }
}
