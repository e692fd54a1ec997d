/*
 * Pairs a QuestionReply with its UpdateHost so that BiometricAuthTask can hand both to its
 * callback as one object.
 */
package app.update;

public final class BridgeHost {
    public final QuestionReply bridge;
    public final UpdateHost host;

    public BridgeHost(QuestionReply questionReply, UpdateHost updateHost) {
        this.bridge = questionReply;
        this.host = updateHost;
    }
}
