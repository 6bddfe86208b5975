// Stand-in for the rephrase server behind ResultActivity's BASEURL, which can't be had here: a small
// HTTP server on 127.0.0.1. It takes the posted form (text, mode 1 fluency / 2 standard / 3 creative,
// dlang en or es) and rephrases the text with a small table of synonyms for each language; a higher
// mode changes more words. Changed words come back in <b>, as HTML that the screen shows.
// Run: java stubs/server/rephrase/RephraseServer.java [port]   (port 8080 if none is given)
package rephrase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RephraseServer {
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    /** Per language: word -> {synonym, lowest mode that changes it}. */
    private static final Map<String, Map<String, String[]>> SYNONYMS = Map.of(
            "en", table("big large 1", "small little 1", "fast quick 1", "happy glad 1",
                    "start begin 2", "help assist 2", "show display 2", "use employ 2",
                    "good fine 3", "very really 3", "make create 3", "think believe 3"),
            "es", table("grande enorme 1", "pequeño chico 1", "rápido veloz 1", "feliz contento 1",
                    "empezar comenzar 2", "ayudar asistir 2", "mostrar enseñar 2", "usar utilizar 2",
                    "bueno excelente 3", "muy bastante 3", "hacer crear 3", "pensar creer 3"));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Rephrase server on http://127.0.0.1:" + port + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", RephraseServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String text = form.getOrDefault("text", "");
        String mode = form.getOrDefault("mode", "");
        Map<String, String[]> synonyms = SYNONYMS.get(form.getOrDefault("dlang", ""));
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "POST only");
        } else if (text.isBlank() || !mode.matches("[123]") || synonyms == null) {
            reply(exchange, 400, "Needs text, mode 1, 2 or 3 and dlang en or es");
        } else {
            reply(exchange, 200, rephrase(text, Integer.parseInt(mode), synonyms));
        }
    }

    static String rephrase(String text, int mode, Map<String, String[]> synonyms) {
        StringBuilder html = new StringBuilder();
        Matcher words = WORD.matcher(text);
        int end = 0;
        while (words.find()) {
            html.append(escape(text.substring(end, words.start())));
            String word = words.group();
            String[] synonym = synonyms.get(word.toLowerCase());
            if (synonym != null && Integer.parseInt(synonym[1]) <= mode) {
                String replacement = Character.isUpperCase(word.charAt(0))
                        ? Character.toUpperCase(synonym[0].charAt(0)) + synonym[0].substring(1) : synonym[0];
                html.append("<b>").append(replacement).append("</b>");
            } else {
                html.append(escape(word));
            }
            end = words.end();
        }
        return html.append(escape(text.substring(end))).toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Map<String, String[]> table(String... rows) {
        Map<String, String[]> table = new HashMap<>();
        for (String row : rows) {
            String[] parts = row.split(" ");
            table.put(parts[0], new String[]{parts[1], parts[2]});
        }
        return table;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
