/*
 * Stand-in for the customer-usage endpoint (setting customer.usage.url), which is not rebuilt:
 * listens on 127.0.0.1:PORT, appends the body of each POST as one line to FILE and answers 200.
 * Run: java stubs/servers/CustomerUsageReceiver.java PORT FILE
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class CustomerUsageReceiver {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Files.write(file, (new String(body, "UTF-8") + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Customer usage receiver on http://127.0.0.1:" + port + "/, appending to " + file);
    }
}
