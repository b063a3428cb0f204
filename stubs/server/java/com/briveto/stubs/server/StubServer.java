/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTPS server on loopback that
 * answers the requests the SDK makes (see stubs/server/README.md) from the State it was seeded with.
 */
package com.briveto.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Routes are a table of method, path pattern and handler; {@link MobileApi} adds the SDK's own,
 * and other parts of the program can add theirs to the same server and state.
 */
public class StubServer {

  /** One request: path without leading slashes, decoded query, body and pattern groups. */
  public static class Request {
    public String method;
    public String path;
    public Map<String, String> query = new LinkedHashMap<>();
    public Map<String, List<String>> headers;
    public byte[] body;
    public String[] groups;

    public String param(String name) {
      return query.get(name);
    }

    public JSONObject json() throws Exception {
      return new JSONObject(new String(body, "UTF-8"));
    }
  }

  /** An answer: JSON unless a handler serves bytes of another type. */
  public static class Reply {
    final int status;
    final String type;
    final byte[] body;
    /** Extra response headers, e.g. Set-Cookie. */
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    public static Reply json(JSONObject json) {
      // the SDK reads the body's "error", never the HTTP status; the status only mirrors it
      int status = json.optInt("error", 0) == 0 ? 200 : 400;
      return new Reply(status, "application/json", json.toString().getBytes());
    }
  }

  public interface Handler {
    Reply handle(Request request) throws Exception;
  }

  private static class Route {
    final String method;
    final Pattern pattern;
    final Handler handler;

    Route(String method, String pattern, Handler handler) {
      this.method = method;
      this.pattern = Pattern.compile(pattern);
      this.handler = handler;
    }
  }

  public final State state;
  private final List<Route> routes = new ArrayList<>();
  private HttpsServer server;
  private ExecutorService threads;

  public StubServer(State state) {
    this.state = state;
  }

  /** A server seeded from stubs/server/seed.json (or the file named by -Dstub.seed), with the SDK's and the app's routes. */
  public static StubServer seeded() throws Exception {
    StubServer server = new StubServer(State.load(System.getProperty("stub.seed", "stubs/server/seed.json")));
    MobileApi.addRoutes(server);
    AppApi.addRoutes(server);
    return server;
  }

  /** Adds a route; the path pattern is a regular expression over the path without its leading slash. */
  public StubServer route(String method, String pathPattern, Handler handler) {
    routes.add(new Route(method, pathPattern, handler));
    return this;
  }

  /** Starts on 127.0.0.1 at a free port with the build's certificate (-Dstub.keystore). */
  public StubServer start() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = "changeit".toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    threads = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(threads);
    server.createContext("/", this::exchange);
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
    threads.shutdownNow();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** The value for the SDK's api_host option; the CDN name is "cdn-" before it. */
  public String getHost() {
    return "api.test:" + getPort();
  }

  private void exchange(HttpExchange exchange) {
    Reply reply;
    try {
      Request request = new Request();
      request.method = exchange.getRequestMethod();
      // a path that starts "//" (an empty first segment) is read by java.net.URI as an authority
      URI uri = exchange.getRequestURI();
      request.path = ((uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath()).replaceAll("^/+", "");
      request.headers = exchange.getRequestHeaders();
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null) {
        for (String pair : query.split("&")) {
          int eq = pair.indexOf('=');
          String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
          request.query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
      request.body = readAll(exchange.getRequestBody());
      reply = dispatch(request);
    } catch (Throwable t) {
      reply = Reply.json(MobileApi.error(500, String.valueOf(t)));
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      for (Map.Entry<String, String> header : reply.headers.entrySet())
        exchange.getResponseHeaders().add(header.getKey(), header.getValue());
      exchange.sendResponseHeaders(reply.status, reply.body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply.body);
      }
    } catch (Exception ignored) {
    } finally {
      exchange.close();
    }
  }

  private Reply dispatch(Request request) throws Exception {
    String path = URLDecoder.decode(request.path, "UTF-8");
    synchronized (state) {
      state.requests.add(request.method + " " + path);
    }
    for (Route route : routes) {
      Matcher m = route.pattern.matcher(path);
      if (route.method.equals(request.method) && m.matches()) {
        request.groups = new String[m.groupCount()];
        for (int i = 0; i < m.groupCount(); i++)
          request.groups[i] = m.group(i + 1);
        Reply reply;
        synchronized (state) {
          reply = route.handler.handle(request);
        }
        return reply;
      }
    }
    return Reply.json(MobileApi.error(404, "no such endpoint: " + request.method + " " + path));
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; )
      out.write(buffer, 0, n);
    return out.toByteArray();
  }
}
