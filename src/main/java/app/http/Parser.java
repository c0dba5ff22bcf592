/*
 * Turns one input string into a value of type I.
 */
package app.http;

public interface Parser<I> {

    I parse(String input);
}
