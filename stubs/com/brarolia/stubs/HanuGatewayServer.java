// Stand-in for the HanuOTP SMS gateway (a sign-in service, not rebuilt): a small HTTP endpoint on this machine.
package com.brarolia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HanuOTP SMS gateway (a sign-in service that cannot be had here): a small HTTP
 * endpoint on 127.0.0.1 that takes FirebaseService.sendHanuOtp's GET (number, OTP, apikey,
 * templatesid), writes the SMS it would send to the log and answers 200, or 400 when the apikey is
 * missing. FirebaseService only reads the HTTP status.
 */
public class HanuGatewayServer {

    private final HttpServer server;
    private final Map<String, String> sent = new ConcurrentHashMap<>();

    public HanuGatewayServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            int code;
            String body;
            String apiKey = q.get("apikey");
            if (apiKey == null || apiKey.isEmpty()) {
                code = 400;
                body = "{\"status\":\"error\",\"message\":\"apikey missing\"}";
            } else {
                sent.put(q.get("number"), q.get("OTP"));
                System.out.println("HanuGateway: SMS to " + q.get("number") + ": your OTP is " + q.get("OTP"));
                code = 200;
                body = "{\"status\":\"success\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    /** The url to put in app_config/login_options hanu_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/otp";
    }

    /** The last OTP sent by SMS to this 10-digit number, or null. */
    public String lastOtp(String number) {
        return sent.get(number);
    }

    public void stop() {
        server.stop(0);
    }
}
