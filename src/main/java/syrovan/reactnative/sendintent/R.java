package syrovan.reactnative.sendintent;

public final class R {
  private R() {}
}
