package syrovan.reactnative.restart;

public final class R {
  private R() {}
}
