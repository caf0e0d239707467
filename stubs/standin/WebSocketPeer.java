// Stand-in for the WebSocket server that AUWebStream talks to: a peer on this machine (okhttp's
// MockWebServer does the WebSocket work) that sends the app the commands it is given and keeps
// what the app sends back, and the paths the app connected on.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class WebSocketPeer {
    public final List<String> _received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> _paths = Collections.synchronizedList(new ArrayList<>());

    private final MockWebServer server = new MockWebServer();
    private volatile WebSocket socket;

    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            _received.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    };

    public WebSocketPeer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                _paths.add(request.getPath());
                return new MockResponse().withWebSocketUpgrade(listener);
            }
        });
        server.start();
    }

    public String _Url(String path) {
        return "ws://" + server.getHostName() + ":" + server.getPort() + path;
    }

    /** Sends a command on the newest open connection; false while none is open. */
    public boolean _Send(String command) {
        WebSocket open = socket;
        return open != null && open.send(command);
    }

    public void _Stop() throws IOException {
        server.shutdown();
    }
}
