// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

/** A local or remote track: an id, an enabled flag and a disposed flag. */
public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) { enabled = enable; return true; }

    public void dispose() { disposed = true; }

    abstract String kind();
}
