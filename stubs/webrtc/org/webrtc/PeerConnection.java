// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection in this process. Its SDP names it ("a=pc-id:"), so the connection that takes
 * that SDP as its remote description is linked to it; once both sides of a linked pair are STABLE
 * with both descriptions set and one of them has added a remote candidate, ICE connects, the data
 * channels open and the tracks that the SDP lists arrive on the other side.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) { this.url = url; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(List.of(url), username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean enableImplicitRollback;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = new ArrayList<>(iceServers); }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    }

    /** Callbacks come on this thread, never on the caller's stack. */
    static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, PeerConnection> ALL = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

    final String id = "pc" + NEXT_ID.incrementAndGet();
    final RTCConfiguration configuration;
    private final Observer observer;
    private final List<DataChannel> channels = new ArrayList<>();
    private final List<RtpSender> senders = new ArrayList<>();
    /** Ids of the remote tracks that have arrived and are still in the remote SDP. */
    private final Set<String> remoteTracks = new HashSet<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnection remote;
    private boolean negotiationNeeded;
    private boolean iceConnected;
    private boolean gathered;
    private boolean remoteCandidate;
    private boolean closed;
    private int sdpVersion;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
        ALL.put(id, this);
    }

    public synchronized SignalingState signalingState() { return signalingState; }

    public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }

    public synchronized List<RtpSender> getSenders() { return new ArrayList<>(senders); }

    /**
     * The Init is ignored and every channel behaves as ordered; the library applies the Init's
     * settings.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        synchronized (this) { channels.add(channel); }
        negotiationNeeded();
        return channel;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        synchronized (this) { senders.add(sender); }
        negotiationNeeded();
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        boolean removed;
        synchronized (this) { removed = senders.remove(sender); }
        if (removed) negotiationNeeded();
        return removed;
    }

    /**
     * Constraints are ignored here, while the library applies them to the offer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        THREAD.execute(() -> {
            SessionDescription offer;
            synchronized (this) {
                negotiationNeeded = false;
                offer = new SessionDescription(SessionDescription.Type.OFFER, sdp(!channels.isEmpty()));
            }
            sdpObserver.onCreateSuccess(offer);
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        THREAD.execute(() -> {
            SessionDescription answer = null;
            synchronized (this) {
                if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    boolean data = !channels.isEmpty() || remoteDescription.description.contains("m=application");
                    answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp(data));
                }
            }
            if (answer == null) sdpObserver.onCreateFailure("no remote offer");
            else sdpObserver.onCreateSuccess(answer);
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        THREAD.execute(() -> {
            String error = null;
            synchronized (this) {
                // Only an offer or an answer is accepted; a provisional answer or a rollback fails
                // here, though the library accepts them in matching states.
                if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                    signalingState = SignalingState.HAVE_LOCAL_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    signalingState = SignalingState.STABLE;
                } else {
                    error = "cannot set local " + sdp.type.canonicalForm() + " in state " + signalingState;
                }
                if (error == null) localDescription = sdp;
            }
            if (error != null) { sdpObserver.onSetFailure(error); return; }
            observer.onSignalingChange(signalingState());
            sdpObserver.onSetSuccess();
            gatherCandidate();
            settled();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        THREAD.execute(() -> {
            String error = null;
            synchronized (this) {
                if (sdp.type == SessionDescription.Type.OFFER && signalingState != SignalingState.HAVE_REMOTE_OFFER
                        && (signalingState != SignalingState.HAVE_LOCAL_OFFER || configuration.enableImplicitRollback)) {
                    // With implicit rollback, a remote offer over a local one rolls the local one back; its changes stay to negotiate.
                    if (signalingState == SignalingState.HAVE_LOCAL_OFFER) negotiationNeeded = true;
                    signalingState = SignalingState.HAVE_REMOTE_OFFER;
                } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                    signalingState = SignalingState.STABLE;
                } else {
                    error = "cannot set remote " + sdp.type.canonicalForm() + " in state " + signalingState;
                }
                if (error == null) {
                    remoteDescription = sdp;
                    // The remote is found in this process by its a=pc-id line; the library needs
                    // no such line and reaches the peer over the network.
                    remote = ALL.get(line(sdp.description, "a=pc-id:"));
                }
            }
            if (error != null) { sdpObserver.onSetFailure(error); return; }
            observer.onSignalingChange(signalingState());
            sdpObserver.onSetSuccess();
            settled();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            // Any candidate counts once a remote description is set, its text unread; the library
            // parses it and refuses one it cannot parse.
            if (remoteDescription == null || closed) return false;
            remoteCandidate = true;
        }
        THREAD.execute(this::settled);
        return true;
    }

    /**
     * Closes the connection and its channels (both ends of each). The linked remote, if still open
     * with its ICE connected, is told once that its ICE went DISCONNECTED.
     */
    public void dispose() {
        List<DataChannel> open;
        PeerConnection other;
        synchronized (this) {
            closed = true;
            signalingState = SignalingState.CLOSED;
            open = new ArrayList<>(channels);
            channels.clear();
            senders.clear();
            other = remote;
        }
        ALL.remove(id);
        for (DataChannel channel : open) channel.dispose();
        // The remote hears DISCONNECTED at once; under the library it learns only when its ICE
        // checks stop getting answers.
        if (other != null) {
            synchronized (other) {
                if (other.closed || other.remote != this || !other.iceConnected) return;
                other.iceConnected = false;
            }
            THREAD.execute(() -> other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED));
        }
    }

    private void negotiationNeeded() {
        synchronized (this) {
            if (negotiationNeeded || closed) return;
            negotiationNeeded = true;
        }
        THREAD.execute(this::fireNegotiationNeeded);
    }

    private void fireNegotiationNeeded() {
        synchronized (this) {
            if (!negotiationNeeded || closed || signalingState != SignalingState.STABLE) return;
        }
        observer.onRenegotiationNeeded();
    }

    /** One host candidate on loopback, after the first local description. */
    private void gatherCandidate() {
        // No gathering-state callback is ever made and the configured ICE servers are never used;
        // the library reports gathering states and gathers STUN and TURN candidates from those
        // servers.
        synchronized (this) {
            if (gathered) return;
            gathered = true;
        }
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + NEXT_PORT.incrementAndGet() + " typ host"));
    }

    /** Runs on THREAD after each description: connects a settled pair, renegotiates what is pending. */
    private void settled() {
        PeerConnection other;
        synchronized (this) {
            if (signalingState != SignalingState.STABLE) return;
            other = remote;
        }
        if (other != null && other.remote == this && !closed && !other.closed && other.signalingState() == SignalingState.STABLE
                && localDescription != null && remoteDescription != null && (remoteCandidate || other.remoteCandidate)) {
            connect(this, other);
            connect(other, this);
        }
        fireNegotiationNeeded();
    }

    /** from's channels open on to's side, and to receives the tracks that its remote SDP lists. */
    private static void connect(PeerConnection from, PeerConnection to) {
        // ICE jumps straight to CONNECTED; the library passes through CHECKING first.
        if (!to.iceConnected) {
            to.iceConnected = true;
            to.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        List<DataChannel> fresh = new ArrayList<>();
        synchronized (from) {
            for (DataChannel channel : from.channels) if (channel.peer == null) fresh.add(channel);
        }
        for (DataChannel channel : fresh) {
            DataChannel end = new DataChannel(channel.label());
            end.peer = channel;
            channel.peer = end;
            synchronized (to) { to.channels.add(end); }
            to.observer.onDataChannel(end);
        }
        for (DataChannel channel : fresh) {
            channel.setState(DataChannel.State.OPEN);
            channel.peer.setState(DataChannel.State.OPEN);
        }
        List<String> listed = new ArrayList<>();
        for (String l : to.getRemoteDescription().description.split("\n")) {
            if (l.startsWith("a=msid:")) listed.add(l.substring(7).trim());
        }
        List<RtpSender> sent = from.getSenders();
        synchronized (to) { to.remoteTracks.retainAll(listed); }
        for (RtpSender sender : sent) {
            String key = String.join(",", sender.streamIds) + " " + sender.track.id();
            boolean isNew;
            synchronized (to) { isNew = listed.contains(key) && to.remoteTracks.add(key); }
            if (!isNew) continue;
            MediaStreamTrack track = sender.track instanceof VideoTrack
                    ? new VideoTrack(sender.track.id()) : new AudioTrack(sender.track.id());
            to.observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
        }
    }

    /** This connection's SDP: its id, the data section and one section per live sending track. */
    private String sdp(boolean data) {
        // No ICE credentials, fingerprint or codec lines, all of which the library's SDP carries.
        StringBuilder sb = new StringBuilder("v=0\no=- ").append(id).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\ns=-\na=pc-id:").append(id).append('\n');
        if (data) sb.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\n");
        for (RtpSender sender : senders) {
            if (sender.track.disposed) continue;
            sb.append("m=").append(sender.track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\n")
                    .append("a=msid:").append(String.join(",", sender.streamIds)).append(' ').append(sender.track.id()).append('\n');
        }
        return sb.toString();
    }

    private static String line(String sdp, String prefix) {
        return Arrays.stream(sdp.split("\n")).filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length()).trim()).findFirst().orElse("");
    }
}
