// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

/** Named by PeerConnection.Observer; the stand-in announces no streams. */
public class MediaStream {}
