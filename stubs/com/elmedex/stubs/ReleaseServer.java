/*
 * Stand-in for the release service that AndroidRelease asks: the latest-release metadata and the
 * APK download. It serves one APK file as one version over HTTPS on 127.0.0.1:443, with a
 * certificate for api.github.com and github.com that the build makes (target/release-stub.p12).
 * The JVM is pointed at it by settings: jdk.net.hosts.file (stubs/release-hosts) and a
 * javax.net.ssl.trustStore that trusts that certificate.
 */
package com.elmedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer implements AutoCloseable {
  private static final String LATEST = "/repos/example-maintainer/ElmeDex/releases/latest";
  private static final String DOWNLOAD = "/example-maintainer/ElmeDex/releases/download/";

  private final HttpsServer server;

  /** Serves apk as the given version until closed. */
  public ReleaseServer(File apk, String version, File keystore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory factory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    String tag = "v" + version;
    String name = "ElmeDex-" + version + "-android.apk";
    server.createContext("/", exchange -> {
      try {
        // The file is read on each request, so its size and digest are always its own.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String path = exchange.getRequestURI().getPath();
        if (path.equals(LATEST)) {
          answer(exchange, 200, ("{\"tag_name\":\"" + tag + "\",\"draft\":false,"
              + "\"prerelease\":false,\"assets\":[{\"name\":\"" + name + "\","
              + "\"browser_download_url\":\"https://github.com" + DOWNLOAD + tag + "/" + name
              + "\",\"state\":\"uploaded\",\"size\":" + bytes.length
              + ",\"digest\":\"sha256:" + sha256(bytes) + "\"}]}")
              .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(DOWNLOAD + tag + "/" + name)) {
          answer(exchange, 200, bytes);
        } else {
          answer(exchange, 404, new byte[0]);
        }
      } catch (Exception error) {
        answer(exchange, 500, new byte[0]);
      }
    });
    server.start();
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte digit : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      hex.append(String.format("%02x", digit));
    }
    return hex.toString();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** By hand: ReleaseServer APK VERSION [KEYSTORE]. */
  public static void main(String[] args) throws Exception {
    new ReleaseServer(new File(args[0]), args[1],
        new File(args.length > 2 ? args[2] : "target/release-stub.p12"));
    System.out.println("Serving " + args[0] + " as " + args[1] + " on 127.0.0.1:443");
  }
}
