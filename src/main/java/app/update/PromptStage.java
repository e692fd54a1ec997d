/*
 * Lists three prompt stages, each holding a short code string.
 */
package app.update;

public enum PromptStage {
    ASK("ask"),
    SEEN("seen"),
    ACT("act");
    
    public final String code;

    PromptStage(String str) {
        this.code = str;
    }
}
