package syrovan.reactnative.mediastore;

public final class R {
  private R() {}
}
