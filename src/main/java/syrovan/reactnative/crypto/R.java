package syrovan.reactnative.crypto;

public final class R {
  private R() {
  }
}
