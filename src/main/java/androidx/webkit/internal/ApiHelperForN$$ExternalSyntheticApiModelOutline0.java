package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser.InputReader;

import androidx.media3.session.MediaSessionService;

public final /* synthetic */ class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        // Reads at most i2 bytes into bArr from index i and returns the count, or -1 at end of
        // input.
        return inputReader.read(bArr, i, i2);
    }

    /**
     * Returns -1 when the total input length is unknown.
     */
    public static /* synthetic */ long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    /**
     * Throws ClassCastException when obj is not an InputReader; null passes through unchanged.
     */
    public static /* bridge */ /* synthetic */ InputReader m(Object obj) {
        return (InputReader) obj;
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(MediaSessionService mediaSessionService, int i) {
        // i is a flags value for stopForeground.
        mediaSessionService.stopForeground(i);
    }

    public static /* synthetic */ void m$1() {
    }
}
