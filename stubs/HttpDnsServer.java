// A stand-in for the HTTP DNS service that the library asks for each host's IPs; it is not
// the real service. It also stands for every host's own API on each of those IPs.
// Run: java stubs/HttpDnsServer.java PORT HOSTS_FILE [INTERVAL_SECONDS]
//   GET /<hostName>  -> {"interval": INTERVAL_SECONDS, "ipList": [every IPv4 address HOSTS_FILE gives hostName]}
//   any other path   -> 200 with a short body (the host's API, speed-tested on each IP)
// It is bound to the wildcard address, so 127.0.0.1, 127.0.0.2, ... all reach it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class HttpDnsServer {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/HttpDnsServer.java PORT HOSTS_FILE [INTERVAL_SECONDS]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path hostsFile = Path.of(args[1]);
        long interval = args.length > 2 ? Long.parseLong(args[2]) : 60;

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.isEmpty() || path.contains("/")) {
                answer(exchange, "ok");
                return;
            }
            List<String> ips = addresses(hostsFile, path);
            StringBuilder ipList = new StringBuilder();
            for (String ip : ips) {
                ipList.append(ipList.length() == 0 ? "" : ", ").append('"').append(ip).append('"');
            }
            answer(exchange, "{\"interval\": " + interval + ", \"ipList\": [" + ipList + "]}");
        });
        server.start();
        System.out.println("HttpDnsServer on port " + port + " serving " + hostsFile);
    }

    /** Every IPv4 address that the hosts file gives the name, read anew at each request. */
    private static List<String> addresses(Path hostsFile, String name) throws IOException {
        List<String> ips = new ArrayList<>();
        for (String line : Files.readAllLines(hostsFile)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length > 1 && IPV4.matcher(fields[0]).matches()
                    && Arrays.asList(fields).subList(1, fields.length).contains(name)) {
                ips.add(fields[0]);
            }
        }
        return ips;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
