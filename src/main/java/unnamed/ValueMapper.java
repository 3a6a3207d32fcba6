/*
 * Provider that maps a Request to a Response.
 */
package unnamed;

public interface ValueMapper extends Provider {
    Response map(Request request);
}
