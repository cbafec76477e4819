package syrovan.reactnative.http;

public final class R {
  private R() {
  }
}
