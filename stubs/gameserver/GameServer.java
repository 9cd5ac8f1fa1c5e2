/*
 * Stand-in for the game server, on this machine's loopback: GET /share/list answers shares.json
 * beside this file (read from the project's root), POST /pay/log takes a pay-journal upload,
 * prints its records and answers {"status":1} when "paydata" holds records, {"status":0} when not.
 * Start from the project's root: mvn -q exec:java -Dexec.mainClass=gameserver.GameServer -Dexec.classpathScope=compile -Dexec.args=8090
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("game server on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/share/list", exchange -> answer(exchange,
                Files.readAllBytes(Paths.get("stubs/gameserver/shares.json"))));
        server.createContext("/pay/log", GameServer::payLog);
        server.start();
        return server;
    }

    private static void payLog(HttpExchange exchange) throws IOException {
        int status = 0;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONArray records = new JSONArray(new JSONObject(body).optString("paydata", "[]"));
            for (int i = 0; i < records.length(); i++) {
                System.out.println("game server got pay record: " + records.get(i));
            }
            status = records.length() > 0 ? 1 : 0;
        } catch (Exception e) {
            System.out.println("game server got a bad upload: " + e);
        }
        answer(exchange, ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
