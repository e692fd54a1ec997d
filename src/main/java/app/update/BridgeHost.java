/*
 * Pairs a QuestionReply with its PageHost so that BiometricAuthTask can hand both to its
 * callback as one object.
 */
package app.update;

public final class BridgeHost {
    public final QuestionReply reply;
    public final PageHost host;

    public BridgeHost(QuestionReply questionReply, PageHost host) {
        this.reply = questionReply;
        this.host = host;
    }
}
