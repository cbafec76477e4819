package syrovan.reactnative.clipboard;

public final class R {
  private R() {
  }
}
