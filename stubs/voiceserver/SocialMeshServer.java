// Stand-in for the game's social-mesh server of real-time translation (not in this repository):
// the plainest server of the protocol written in README ("Social-mesh protocol"), over
// Java-WebSocket. It answers from what it was sent: the byte count of the audio it heard; no
// speech is recognised or translated.
// By hand: java -cp target/classes:<Java-WebSocket jar> voiceserver.SocialMeshServer [port]
package voiceserver;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SocialMeshServer extends WebSocketServer {
    public SocialMeshServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** The address that NgVoiceSettings.social_mesh_url takes, once started. */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/mesh";
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        if (query == null || !query.matches("(.*&)?token=[^&]+.*")) {
            conn.close(4001, "missing token");
            return;
        }
        conn.setAttachment(0L);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer audio) {
        long heard = conn.<Long>getAttachment() + audio.remaining();
        conn.setAttachment(heard);
        conn.send(text("heard " + heard + " bytes", false, false));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (message.contains("\"end\"")) {
            conn.send(text("heard " + conn.<Long>getAttachment() + " bytes in all", true, true));
        }
    }

    private static String text(String text, boolean isEnd, boolean isDone) {
        return "{\"text\":\"" + text + "\",\"isEnd\":" + isEnd + ",\"isDone\":" + isDone + "}";
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    public static void main(String[] args) throws InterruptedException {
        SocialMeshServer server = new SocialMeshServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        server.start();
        Thread.sleep(500);
        System.out.println("social mesh at " + server.url());
    }
}
