package com.quavetia.yolomnn.detector;

public final class R {
    private R() {
    }
}
