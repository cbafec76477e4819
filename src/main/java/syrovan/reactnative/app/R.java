package syrovan.reactnative.app;

public final class R {
    private R() {
    }
}
