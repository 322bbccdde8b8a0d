// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** One end of a data channel; send() hands a copy of the bytes to the paired end, in order. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    /** Messages reach the other end on this thread, never on the sender's stack. */
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-network");
        t.setDaemon(true);
        return t;
    });

    private final String label;
    private final AtomicLong buffered = new AtomicLong();
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel peer;

    DataChannel(String label) { this.label = label; }

    public String label() { return label; }

    public State state() { return state; }

    public long bufferedAmount() { return buffered.get(); }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public void unregisterObserver() { observer = null; }

    public boolean send(Buffer buffer) {
        DataChannel to = peer;
        if (state != State.OPEN || to == null) return false;
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        boolean binary = buffer.binary;
        buffered.addAndGet(bytes.length);
        DELIVERY.execute(() -> {
            buffered.addAndGet(-bytes.length);
            Observer o = to.observer;
            if (to.state == State.OPEN && o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        });
        return true;
    }

    /** Closes both ends. */
    public void dispose() {
        DataChannel other = peer;
        setState(State.CLOSED);
        if (other != null) other.setState(State.CLOSED);
    }

    /** Moves to the state and tells the observer on the connection's thread. */
    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        PeerConnection.THREAD.execute(() -> {
            Observer o = observer;
            if (o != null) o.onStateChange();
        });
    }
}
