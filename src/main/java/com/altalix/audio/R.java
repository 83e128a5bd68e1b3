package com.altalix.audio;

public final class R {
    private R() {
    }
}
