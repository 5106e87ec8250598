/*
 * Stand-in for the e-sign server, which holds each signer's key and can't be had here; JDK only.
 * Run: java stubs/EsignServer.java [port] [nik:passphrase ...]   (port 8081 by default)
 * POST /api/sign/pdf, multipart form with parts file, nik, passphrase: answers the received PDF
 * with a signature record appended (SHA256withRSA over the received bytes, with a key pair made at start).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class EsignServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Map<String, String> passphrases = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] signer = args[i].split(":", 2);
            passphrases.put(signer[0], signer[1]);
        }
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/sign/pdf", exchange -> {
            try {
                Map<String, String> form = parseForm(exchange);
                String nik = form.get("nik");
                String file = form.get("file");
                if (!passphrases.containsKey(nik)) {
                    error(exchange, 404, "Unknown NIK: " + nik);
                } else if (!passphrases.get(nik).equals(form.get("passphrase"))) {
                    error(exchange, 401, "Wrong passphrase for NIK " + nik);
                } else if (file == null || !file.startsWith("%PDF")) {
                    error(exchange, 400, "The file is not a PDF");
                } else {
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(keys.getPrivate());
                    signature.update(file.getBytes(ISO_8859_1));
                    String record = "\n%% Signed by NIK " + nik + " at " + Instant.now() + " SHA256withRSA "
                            + Base64.getEncoder().encodeToString(signature.sign()) + "\n";
                    send(exchange, 200, "application/pdf", file + record);
                }
            } catch (Exception e) {
                error(exchange, 400, "Bad request: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("E-sign stand-in listening on port " + port);
    }

    /** Parts of a multipart form by name, each as ISO-8859-1 text so that the file's bytes stay as they are */
    private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
            if (name.find()) {
                form.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "application/json", "{\"error\":\"" + message.replace("\"", "'") + "\"}");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
