/*
 * Stand-in for the app's version server, which can't be had here: an HTTP server on 127.0.0.1
 * that answers the app's "tools.version" request from a version record (a JSON file, read anew
 * for each request; see version.json beside this file). Without the file it answers HTTP 500.
 *
 *   java -cp <classes> standin.VersionServer <port> <record.json>
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VersionServer {

    public static HttpServer start(int port, File record) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject();
            int status = 200;
            if (request == null || !"tools.version".equals(request.getString("method"))) {
                reply.put("code", 404);
                reply.put("message", "unknown method");
            } else if (!record.isFile()) {
                status = 500;
                reply.put("message", "no version record");
            } else {
                reply.put("code", 0);
                reply.put("cmd", "tools.version");
                reply.put("o_ret", JSON.parseObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8)));
            }
            System.out.println("version server: " + (request == null ? null : request.getString("method")) + " -> " + status);
            byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("version server on http://127.0.0.1:" + args[0] + "/ with " + args[1]);
    }
}
