/*
 * Mutable title and message pair with chained setters; the message starts as an empty string,
 * while the title stays null until it is set.
 */
package cn.m4399.operate;

public final class TitledMessage {
    private String message = "";
    private String title;

    public TitledMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getMessage() {
        return this.message;
    }

    public TitledMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return this.title;
    }
}
