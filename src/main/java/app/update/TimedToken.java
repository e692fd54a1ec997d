/*
 * Pairs a token string with a long timestamp; both are fixed when the object is built.
 */
package app.update;

public final class TimedToken {
    public final long timestamp;
    public final String token;

    public TimedToken(long timestamp, String token) {
        this.timestamp = timestamp;
        this.token = token;
    }
}
