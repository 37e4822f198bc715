/*
 * Stand-in for the PJM web service and its OpenAM sign-in, for trying pjm-cli and the Poller on
 * this machine. It is not the real service: it keeps sessions in memory, checks passwords against
 * a properties file and serves files from a data folder.
 *
 * Start: java stubs/PjmStandIn.java PORT DATA_FOLDER ACCOUNTS_FILE [KEYSTORE.p12 KEYSTORE_PASSWORD]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Serves every path through handle, which routes each request by method and path: a POST to the
 * OpenAM authenticate paths checks the X-OpenAM-Username and X-OpenAM-Password headers against the
 * accounts file, and for the certificate path over HTTPS it also needs a client certificate; it
 * then stores a random token in the shared SESSIONS set and returns it as the pjmauth cookie.
 * Logout drops that token, and a rest/secure path without a live session gets a 302 to the login
 * page. Any other request maps its path onto the data folder, to read, write or delete a file
 * there. Passing five arguments switches the server to HTTPS.
 */
public class PjmStandIn {

   private static final String COOKIE = "pjmauth";

   private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

   private static Path data;

   private static final Properties ACCOUNTS = new Properties();

   public static void main(String[] args) throws Exception {
      if (args.length != 3 && args.length != 5) {
         System.err.println("usage: java stubs/PjmStandIn.java PORT DATA_FOLDER ACCOUNTS_FILE [KEYSTORE.p12 KEYSTORE_PASSWORD]");
         System.exit(2);
      }
      InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
      data = Paths.get(args[1]).toAbsolutePath().normalize();
      try (InputStream in = new FileInputStream(args[2])) {
         ACCOUNTS.load(in);
      }
      HttpServer server;
      if (args.length == 5) {
         HttpsServer https = HttpsServer.create(address, 0);
         https.setHttpsConfigurator(new HttpsConfigurator(sslContext(args[3], args[4].toCharArray())) {
            @Override
            public void configure(HttpsParameters params) {
               SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
               ssl.setWantClientAuth(true);
               params.setSSLParameters(ssl);
            }
         });
         server = https;
      } else {
         server = HttpServer.create(address, 0);
      }
      server.createContext("/", PjmStandIn::handle);
      server.start();
      System.out.println("PJM stand-in listening on port " + args[0] + (args.length == 5 ? " (HTTPS)" : "") + ", data in " + data);
   }

   /** Server key from the keystore; any client certificate is accepted. */
   private static SSLContext sslContext(String keystore, char[] password) throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
         keyStore.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      TrustManager anyClient = new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), new TrustManager[]{anyClient}, new SecureRandom());
      return context;
   }

   private static void handle(HttpExchange exchange) throws IOException {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      System.out.println(method + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().keySet());
      try {
         if ("POST".equals(method) && path.endsWith("/rest/secure/authenticate")) {
            if (session(exchange) != null) {
               send(exchange, 200, "PJM Authenticated");
            } else {
               redirectToLogin(exchange);
            }
         } else if ("POST".equals(method) && (path.equals("/access/authenticate/") || path.equals("/access/authenticate/pjmauthcert"))) {
            login(exchange, path.endsWith("pjmauthcert"));
         } else if ("POST".equals(method) && path.equals("/access/logout/")) {
            SESSIONS.remove(session(exchange));
            send(exchange, 200, "Logged out");
         } else if (path.contains("rest/secure/") && session(exchange) == null) {
            redirectToLogin(exchange);
         } else {
            serveFile(exchange, method, path);
         }
      } catch (RuntimeException | IOException e) {
         e.printStackTrace();
         send(exchange, 500, e.toString());
      }
   }

   private static void login(HttpExchange exchange, boolean certificateLogin) throws IOException {
      String username = exchange.getRequestHeaders().getFirst("X-OpenAM-Username");
      String password = exchange.getRequestHeaders().getFirst("X-OpenAM-Password");
      boolean valid = username != null && password != null && password.equals(ACCOUNTS.getProperty(username));
      if (valid && certificateLogin && exchange instanceof HttpsExchange) {
         try {
            ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
         } catch (SSLPeerUnverifiedException e) {
            valid = false;
         }
      }
      if (!valid) {
         send(exchange, 401, "{\"code\":401,\"message\":\"Authentication Failed\"}");
         return;
      }
      String token = "AQIC" + UUID.randomUUID().toString().replace("-", "");
      SESSIONS.add(token);
      exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      send(exchange, 200, "{\"tokenId\":\"" + token + "\",\"successUrl\":\"/\"}");
   }

   /** The live session named by the request's pjmauth cookie, or null. */
   private static String session(HttpExchange exchange) {
      List<String> headers = exchange.getRequestHeaders().get("Cookie");
      if (headers != null) {
         for (String header : headers) {
            for (String cookie : header.split(";")) {
               String[] pair = cookie.trim().split("=", 2);
               if (pair.length == 2 && COOKIE.equals(pair[0]) && SESSIONS.contains(pair[1])) {
                  return pair[1];
               }
            }
         }
      }
      return null;
   }

   private static void redirectToLogin(HttpExchange exchange) throws IOException {
      String scheme = exchange instanceof HttpsExchange ? "https" : "http";
      exchange.getResponseHeaders().add("Location", scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/access/UI/Login");
      send(exchange, 302, "Login required");
   }

   private static void serveFile(HttpExchange exchange, String method, String path) throws IOException {
      Path file = data.resolve(path.replaceFirst("^/+", "")).normalize();
      switch (method) {
         case "GET":
            if (!Files.isRegularFile(file)) {
               send(exchange, 404, "Not found: " + path);
               return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().add("Content-Type", contentType(name));
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
            send(exchange, 200, Files.readAllBytes(file));
            break;
         case "PUT":
         case "POST":
            byte[] body = exchange.getRequestBody().readAllBytes();
            Files.createDirectories(file.getParent());
            Files.write(file, body);
            send(exchange, 200, "Stored " + data.relativize(file) + " (" + body.length + " bytes)\n");
            break;
         case "DELETE":
            if (Files.deleteIfExists(file)) {
               send(exchange, 200, "Deleted " + data.relativize(file) + "\n");
            } else {
               send(exchange, 404, "Not found: " + path);
            }
            break;
         default:
            send(exchange, 405, "Method not allowed");
      }
   }

   private static String contentType(String name) {
      String lower = name.toLowerCase();
      if (lower.endsWith(".csv")) {
         return "text/csv";
      } else if (lower.endsWith(".xml")) {
         return "application/xml";
      } else if (lower.endsWith(".zip")) {
         return "application/zip";
      }
      return "text/plain";
   }

   private static void send(HttpExchange exchange, int status, String body) throws IOException {
      send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
   }

   private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }
}
