// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }

    @Override String kind() { return "audio"; }
}
