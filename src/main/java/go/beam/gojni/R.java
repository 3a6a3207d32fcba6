package go.beam.gojni;

public final class R {
  private R() {} // uninstantiable
}
