// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

/** Takes a capturer's frames; the stand-in's capturers make none. */
public interface CapturerObserver {}
