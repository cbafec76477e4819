package syrovan.reactnative.installer;

public final class R {
  private R() {}
}
