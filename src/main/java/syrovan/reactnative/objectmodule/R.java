package syrovan.reactnative.objectmodule;

public final class R {
  private R() {}
}
