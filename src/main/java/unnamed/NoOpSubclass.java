package unnamed;

/**
 * Minimal concrete {@link BaseType}.
 */
public final class NoOpSubclass extends BaseType {}
