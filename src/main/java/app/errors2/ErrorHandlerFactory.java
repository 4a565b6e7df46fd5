/*
 * Creates an ErrorHandler from a single string argument.
 */
package app.errors2;

public interface ErrorHandlerFactory {
    ErrorHandler create(String str);
}
