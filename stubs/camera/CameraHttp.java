/* Part of the stand-in Wi-Fi camera (a plain Java program, not the real device's firmware): its HTTP server, written for this project. */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP on port 8080: GET mnt/spiflash/res/dev_desc.txt gives the device description; any other
 * path is a file on the card (the media files and the file list).
 */
class CameraHttp {
    static final String DESC_PATH = "mnt/spiflash/res/dev_desc.txt";
    private final StandInCamera mCamera;
    private final CameraCard mCard;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    CameraHttp(StandInCamera camera, CameraCard card) {
        mCamera = camera;
        mCard = card;
    }

    void start(String host, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        if (DESC_PATH.equals(path)) {
            byte[] body = mCamera.deviceDescription().getBytes(Charset.forName("UTF-8"));
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            return;
        }
        File file = mCard.file(path);
        if (path.isEmpty() || !mCamera.isCardPresent() || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = exchange.getResponseBody();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
