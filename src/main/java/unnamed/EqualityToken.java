/*
 * Every EqualityToken equals every other and returns one fixed hash, so instances are
 * interchangeable as keys.
 */
package unnamed;

public final class EqualityToken implements KeyMarker {
    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof EqualityToken);
    }

    @Override
    public final int hashCode() {
        return 1036831949;
    }
}
