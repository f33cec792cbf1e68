/*
 * Declares an empty public request class; no fields, constructors or methods.
 */
package app.net.api.model;

public class BookAuthenticationRequest {
}
