package syrovan.reactnative.filesystem;

public final class R {
  private R() {
  }
}
