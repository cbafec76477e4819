package syrovan.reactnative.systembars;

public final class R {
  private R() {}
}
