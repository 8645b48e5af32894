package com.rensania.host;

import com.rensania.updater.PatchDownload;
import com.rensania.updater.SignedCatalog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's update server: serves files on 127.0.0.1 (an ephemeral port) with
 * Content-Length and a strong ETag, and answers Range with If-Range by 206 and Content-Range.
 * A cut ends a path's next body after that many bytes, as a dropped connection does.
 */
public final class UpdateServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final Map<String, Long> cuts = new ConcurrentHashMap<>();

  public UpdateServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::serve);
    server.start();
  }

  public void put(String path, byte[] body) {
    files.put(path, body);
  }

  /** A transport that sends the update origin's URLs to this server. */
  public PatchDownload.Transport transport() {
    String local = "http://127.0.0.1:" + server.getAddress().getPort();
    return url -> {
      if (!url.startsWith(SignedCatalog.ORIGIN + "/")) throw new IOException("Unapproved origin");
      return (HttpURLConnection) new URL(local + url.substring(SignedCatalog.ORIGIN.length())).openConnection();
    };
  }

  private void serve(HttpExchange exchange) throws IOException {
    byte[] body = files.get(exchange.getRequestURI().getPath());
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    String etag = "\"" + digest(body) + "\"";
    String range = exchange.getRequestHeaders().getFirst("Range");
    String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
    long start = 0;
    if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
      start = Long.parseLong(range.substring(6, range.length() - 1));
    }
    exchange.getResponseHeaders().set("ETag", etag);
    if (start > 0) {
      exchange.getResponseHeaders().set("Content-Range",
          "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
    }
    long length = body.length - start;
    exchange.sendResponseHeaders(start > 0 ? 206 : 200, length);
    Long cut = cuts.remove(exchange.getRequestURI().getPath());
    // A cut body is shorter than its Content-Length: closing it throws, and the server then drops
    // the connection.
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body, (int) start, (int) (cut != null ? Math.min(cut, length) : length));
    }
  }

  private static String digest(byte[] body) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
      return hex.substring(0, 32);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
