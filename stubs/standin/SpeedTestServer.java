/*
 * Stand-in for the speed-test servers of the connections profiler, on 127.0.0.1:
 * <ul>
 * <li>GET /any/path: a body of the configured size (random bytes, with its Content-Length), the
 * file the download test fetches;</li>
 * <li>POST /any/path: reads the whole (chunked, multipart) upload and answers with the byte count
 * it received.</li>
 * </ul>
 * It counts the bytes it sent and received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedTestServer extends LocalHttpServer {

    private final int downloadSize;
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();

    public SpeedTestServer(int downloadSize) {
        this.downloadSize = downloadSize;
        route("/", new Handler() {
            public void handle(HttpExchange exchange) throws Exception {
                if ("POST".equals(exchange.getRequestMethod())) {
                    upload(exchange);
                } else {
                    download(exchange);
                }
            }
        });
    }

    public long getBytesSent() {
        return sent.get();
    }

    public long getBytesReceived() {
        return received.get();
    }

    private void download(HttpExchange exchange) throws Exception {
        byte[] chunk = new byte[16 * 1024];
        new Random().nextBytes(chunk);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, downloadSize);
        OutputStream out = exchange.getResponseBody();
        int left = downloadSize;
        while (left > 0) {
            int n = Math.min(left, chunk.length);
            out.write(chunk, 0, n);
            sent.addAndGet(n);
            left -= n;
        }
        out.close();
    }

    private void upload(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[16 * 1024];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            count += n;
        }
        received.addAndGet(count);
        send(exchange, 200, "text/plain", Long.toString(count));
    }
}
