package syrovan.reactnative.httpserver;

public final class R {
  private R() {
  }
}
