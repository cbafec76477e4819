package syrovan.reactnative.zip;

public final class R {
  private R() {}
}
