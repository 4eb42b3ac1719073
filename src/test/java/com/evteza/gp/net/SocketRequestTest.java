/*
 * Checks SocketRequest against a local server thread that answers two connections in turn: first a
 * redirect, then a chunked 200. The client is given three addresses, and the test asserts which
 * request lines arrived, the decoded body and an error code of 0.
 */
package com.evteza.gp.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SocketRequestTest {

    @Test
    public void aUrlListIsSentToItsFirstGoodAddressAndFollowsARedirect() throws Exception {
        // Port 0 lets the system pick a free port, which the replies and the address list then
        // reuse.
        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        List<String> asked = new ArrayList<>();
        Thread serving = new Thread(() -> {
            // The 302 carries a 7-byte body that matches its Content-Length; the 200 sends hello
            // as one 5-byte chunk followed by the closing zero chunk.
            String[] replies = {
                    "HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:" + port + "/b\r\nContent-Length: 7\r\n\r\nmoved..",
                    "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n"};
            try {
                for (String reply : replies) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        asked.add(in.readLine());
                        // Reads header lines up to the blank line that ends the request, so each
                        // reply is written only after the whole request head has been read.
                        while (!in.readLine().isEmpty()) { }
                        OutputStream out = s.getOutputStream();
                        out.write(reply.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        serving.start();

        String here = "http://127.0.0.1:" + port;
        // "no url" is not a usable address, so the first request is expected to go to /a.
        SocketRequest request = new SocketRequest(new String[]{"no url", here + "/a", here + "/spare"}, false, null, null, null);
        request.setReadTimeOut(5000);
        request.connect();
        request.postData();
        byte[] body = request.readData(true);
        serving.join(5000);
        server.close();

        // Only two request lines arrived: "no url" made no request and /spare was never asked.
        assertEquals(List.of("GET /a HTTP/1.1", "GET /b HTTP/1.1"), asked);
        assertEquals("hello", new String(body, StandardCharsets.UTF_8));
        assertEquals(0, request.getErrorCode());
    }
}
