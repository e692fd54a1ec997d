/*
 * Answers one question from the web page. A supplier computes the answer on the host's executor,
 * and the result is serialized as a JSON object tagged with the question id and posted to the page
 * on the main handler. dispatch starts this chain, and respond turns the supplier's value into a
 * reply or its exception into a refusal.
 */
package app.update;

import kotlin.Unit;

import kotlin.Pair;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import app.update2.UpdateHelper;

public final class QuestionReply {
    public final PageHost host;
    public final int id;
    public final String method;
    public final JavaScriptReplyProxy port;

    public QuestionReply(PageHost host, int id, String method, JavaScriptReplyProxy port) {
        this.host = host;
        this.id = id;
        this.method = method;
        this.port = port;
    }

    public final void reply(Object value) {
        try {
            // A null value or Unit is sent as JSON null, so the page gets ok true, value null
            // and the id.
            JSONObject object = new JSONObject().put("ok", true).put("value", (value == null || value.equals(Unit.INSTANCE)) ? JSONObject.NULL : value);
            String message = object.put("id", this.id).toString();
            // Posting as PostedTask kind 2 makes the port write happen on the main thread.
            this.host.handler.post(new PostedTask(this, 2, message));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void post(Function0 resultSupplier) {
        this.host.executor.execute(new PostedTask(this, 1, resultSupplier));
    }

    public final void respond(Function0 resultSupplier) {
        Object value;
        try {
            value = resultSupplier.invoke();
        } catch (Exception e) {
            // Only messages of IllegalArgumentException and IllegalStateException can become the
            // reason. Any other exception, or a message that fails NAME_PATTERN, is reported by
            // class name, for example "NullPointerException".
            boolean isArgument = e instanceof IllegalArgumentException;
            String reason = null;
            Throwable known;
            if (isArgument) {
                known = (IllegalArgumentException) e;
            } else {
                known = null;
            }
            if (known == null) {
                if (e instanceof IllegalStateException) {
                    known = (IllegalStateException) e;
                } else {
                    known = null;
                }
            }
            if (known != null) {
                String message = known.getMessage();
                if (message != null) {
                    // Only short lowercase codes are passed on as the reason
                    if (PageHost.NAME_PATTERN.matches(message)) {
                        reason = message;
                    }
                    if (reason == null) {
                        reason = e.getClass().getSimpleName();
                    }
                } else {
                    reason = e.getClass().getSimpleName();
                }
            } else {
                reason = e.getClass().getSimpleName();
            }
            refuse(reason);
            return;
        }
        reply(value);
    }

    public final void refuse(String reason) {
        try {
            // The refusal is logged with the method name before the page gets ok false, the why
            // reason and the id.
            UpdateHelper.logEvent("question_refused", new Pair("op", this.method), new Pair("why", reason));
            JSONObject object = new JSONObject().put("ok", false).put("why", reason);
            String message = object.put("id", this.id).toString();
            this.host.handler.post(new PostedTask(this, 2, message));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
