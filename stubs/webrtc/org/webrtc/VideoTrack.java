// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A video track keeps the sinks that would show its frames; the stand-in has no frames. */
public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) { if (sink != null && !sinks.contains(sink)) sinks.add(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    @Override String kind() { return "video"; }
}
