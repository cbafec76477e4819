package syrovan.reactnative.hash;

public final class R {
  private R() {
  }
}
