package syrovan.reactnative.shortcut;

public final class R {
  private R() {}
}
