package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser.InputReader;

import androidx.media3.session.MediaSessionService;

public final /* synthetic */ class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(InputReader inputReader, byte[] buffer, int offset, int length) throws java.io.IOException {
        // Reads at most length bytes into buffer from index offset and returns the count, or -1 at
        // end of input.
        return inputReader.read(buffer, offset, length);
    }

    /**
     * Returns -1 when the total input length is unknown.
     */
    public static /* synthetic */ long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * Throws ClassCastException when obj is not an InputReader; null passes through unchanged.
     */
    public static /* bridge */ /* synthetic */ InputReader m(Object obj) {
        return (InputReader) obj;
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(MediaSessionService mediaSessionService, int flags) {
        mediaSessionService.stopForeground(flags);
    }

    public static /* synthetic */ void m$1() {
    }
}
