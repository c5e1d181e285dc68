/*
 * Stand-in for the reader's web service, whose server cannot be had here. It answers each GET with
 * the file of its folder at the request's path (404 when there is none) and keeps each POST, path
 * and body, so that a run can read what arrived. The app reaches it through its wsBaseUrl string.
 *
 * Run: java -cp target/classes com.lorsavia.backend.StubBackend FOLDER [PORT]
 */
package com.lorsavia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StubBackend {
    public static final int DEFAULT_PORT = 8089;

    private final File folder;
    private final HttpServer server;
    private final List<String[]> posts = new ArrayList<String[]>();

    public StubBackend(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each POST so far as {path, body}, oldest first. */
    public synchronized List<String[]> getPosts() {
        return new ArrayList<String[]>(posts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        byte[] answer = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String text = new String(body, StandardCharsets.UTF_8);
            synchronized (this) {
                posts.add(new String[] { path, text });
            }
            System.out.println("StubBackend POST " + path + " " + text);
            status = 200;
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath())) {
                status = 200;
                answer = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
            System.out.println("StubBackend GET " + path + " " + status);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubBackend FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new StubBackend(new File(args[0]), port).start();
        System.out.println("StubBackend serving " + args[0] + " on http://127.0.0.1:" + port);
    }
}
