/*
 * Declares an empty public response model with nothing declared inside.
 */
package app.net.api.model;

public class PrivateBookResponse {
}
