package syrovan.reactnative.infos;

public final class R {
  private R() {}
}
