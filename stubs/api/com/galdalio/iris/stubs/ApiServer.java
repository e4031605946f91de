/*
 * Stand-in for the app's API server (https://api.example), which can't be had here. A small HTTP
 * server on loopback, JDK only, that does the work the app asks of it: logs accounts in from the
 * accounts file, resets passwords, hands out stream credentials, gives out upload tickets and
 * stores uploaded files with their metadata in a folder.
 *
 * Alone: java stubs/api/com/galdalio/iris/stubs/ApiServer.java [port] [accounts file] [upload folder]
 */
package com.galdalio.iris.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ApiServer {

    /** One line of the accounts file. */
    private record Account(String username, String password, String email, String name) {}

    /** What a ticket was given for; the upload is checked against it. */
    private record Ticket(Account account, Map<String, String> fields) {}

    private final HttpServer mServer;
    private final Path mUploadDir;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mStreamPasswords = new ConcurrentHashMap<>();
    private final Map<String, Account> mStreamAccounts = new ConcurrentHashMap<>();
    private final Map<String, Ticket> mTickets = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private ApiServer(int port, Path accountsFile, Path uploadDir) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 4) {
                mAccounts.put(f[0], new Account(f[0], f[1], f[2], f[3]));
            }
        }
        mUploadDir = Files.createDirectories(uploadDir);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static ApiServer start(int port, Path accountsFile, Path uploadDir) throws IOException {
        return new ApiServer(port, accountsFile, uploadDir);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public Path getUploadDir() {
        return mUploadDir;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path accounts = Paths.get(args.length > 1 ? args[1] : "stubs/api/accounts.tsv");
        Path uploads = Paths.get(args.length > 2 ? args[2] : "target/uploads");
        ApiServer server = start(port, accounts, uploads);
        System.out.println("API server stand-in at " + server.getBaseUrl() + ", uploads in " + uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("Only POST is served"));
            } else if (path.equals("/api/client/login")) {
                login(exchange, form(exchange));
            } else if (path.equals("/api/auth/password/reset")) {
                resetPassword(exchange, form(exchange));
            } else if (path.equals("/api/client/ingest_credentials")) {
                ingestCredentials(exchange);
            } else if (path.equals("/api/client/upload_ticket")) {
                uploadTicket(exchange, form(exchange));
            } else if (path.startsWith("/api/upload/")) {
                upload(exchange, path.substring("/api/upload/".length()));
            } else {
                reply(exchange, 404, error("Not found: " + path));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error("Server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        Account account = mAccounts.get(form.getOrDefault("username", ""));
        if (account == null || !account.password().equals(form.get("password"))) {
            reply(exchange, 401, error("Wrong username or password"));
            return;
        }
        String token = newSecret();
        mTokens.put(token, account);
        reply(exchange, 200, "{\"token\": " + quote(token) + ", \"name\": " + quote(account.name()) + "}");
    }

    private void resetPassword(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "");
        for (Account account : mAccounts.values()) {
            if (account.email().equalsIgnoreCase(email)) {
                reply(exchange, 200, "{\"detail\": \"A password reset link was sent to " + escape(email) + "\"}");
                return;
            }
        }
        reply(exchange, 400, "{\"error\": {\"message\": {\"email\": [\"No account has the address "
                + escape(email) + "\"]}}}");
    }

    private void ingestCredentials(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = authorization != null && authorization.startsWith("Token ")
                ? mTokens.get(authorization.substring("Token ".length())) : null;
        if (account == null) {
            reply(exchange, 401, error("Invalid token"));
            return;
        }
        String username = account.username() + "-" + newSecret().substring(0, 8);
        String password = newSecret();
        mStreamPasswords.put(username, password);
        mStreamAccounts.put(username, account);
        reply(exchange, 200, "{\"username\": " + quote(username) + ", \"password\": " + quote(password)
                + ", \"user\": {\"name\": " + quote(account.name()) + "}}");
    }

    private void uploadTicket(HttpExchange exchange, Map<String, String> form) throws IOException {
        String username = form.getOrDefault("username", "");
        String password = mStreamPasswords.get(username);
        if (password == null || !password.equals(form.get("password"))) {
            reply(exchange, 401, error("Invalid stream credentials"));
            return;
        }
        String type = form.getOrDefault("content_type", "");
        long size;
        try {
            size = Long.parseLong(form.getOrDefault("file_size", ""));
        } catch (NumberFormatException e) {
            size = -1;
        }
        if (size <= 0) {
            reply(exchange, 400, error("A file size is needed"));
            return;
        }
        if (!type.startsWith("image/") && !type.startsWith("video/")) {
            reply(exchange, 400, error("Only images and videos are taken"));
            return;
        }
        String ticket = newSecret();
        mTickets.put(ticket, new Ticket(mStreamAccounts.get(username), form));
        String host = exchange.getRequestHeaders().getFirst("Host");
        reply(exchange, 200, "{\"ticket\": " + quote(ticket) + ", \"upload_url\": "
                + quote("http://" + host + "/api/upload/" + ticket) + "}");
    }

    private void upload(HttpExchange exchange, String ticketId) throws IOException {
        Ticket ticket = mTickets.remove(ticketId);
        if (ticket == null) {
            reply(exchange, 404, error("Unknown or used ticket"));
            return;
        }
        Map<String, String> fields = ticket.fields();
        String fileName = Paths.get(fields.getOrDefault("file_name", "file")).getFileName().toString();
        Path file = mUploadDir.resolve(ticketId + "-" + fileName);
        long bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = Files.copy(in, file);
        }
        long expected = Long.parseLong(fields.get("file_size"));
        if (bytes != expected) {
            Files.delete(file);
            reply(exchange, 400, error("Received " + bytes + " bytes of " + expected));
            return;
        }
        StringBuilder meta = new StringBuilder("{\"account\": " + quote(ticket.account().username()));
        meta.append(", \"file\": ").append(quote(file.getFileName().toString()));
        for (String key : List.of("author", "title", "file_name", "file_size", "content_type", "custom_data",
                "latitude", "longitude")) {
            if (fields.containsKey(key)) {
                meta.append(", ").append(quote(key)).append(": ").append(quote(fields.get(key)));
            }
        }
        meta.append("}");
        Files.writeString(mUploadDir.resolve(ticketId + ".json"), meta);
        reply(exchange, 200, "{\"status\": \"stored\", \"bytes\": " + bytes + "}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String newSecret() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String error(String message) {
        return "{\"error\": {\"message\": " + quote(message) + "}}";
    }

    private static String quote(String s) {
        return "\"" + escape(s) + "\"";
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
