/*
 * Stand-in for the crash server: stores the body of each POST as a new numbered file in DIR,
 * prints one line per report (file, CrashType and CrashDescriptor) and answers 200.
 * Run as: java stubs/CrashServer.java PORT DIR (listens on 127.0.0.1 only).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CrashServer {
    public static void main(String[] args) throws IOException {
        final File directory = new File(args[1]);
        directory.mkdirs();
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            final byte[] report = exchange.getRequestBody().readAllBytes();
            final File file = new File(directory, String.format("report-%06d.txt", directory.list().length + 1));
            Files.write(file.toPath(), report);
            final StringBuilder line = new StringBuilder(file.getName());
            for (String header : new String(report, StandardCharsets.UTF_8).split("\n")) {
                if (header.isEmpty()) {
                    break;
                }
                if (header.startsWith("CrashType: ") || header.startsWith("CrashDescriptor: ")) {
                    line.append("  ").append(header);
                }
            }
            System.out.println(line);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("CrashServer listening on 127.0.0.1:" + args[0] + ", storing reports in " + directory);
    }
}
