package syrovan.reactnative.blobdata;

public final class R {
    private R() {
    }
}
