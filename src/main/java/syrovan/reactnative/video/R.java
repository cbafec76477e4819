package syrovan.reactnative.video;

public final class R {
  private R() {}
}
