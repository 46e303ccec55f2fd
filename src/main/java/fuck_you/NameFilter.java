/*
 * Single-method test that decides whether a given name is accepted.
 */
package fuck_you;

public interface NameFilter {
    boolean accept(String name);
}
