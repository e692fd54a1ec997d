/*
 * Reasons an update could not be downloaded or installed; reason is the lowercase string that is
 * logged as why and kept in FailedState.
 */
package app.update;

public enum InstallFailure {
    OFFLINE("offline"),
    HTTP("http"),
    FOREIGN("foreign"),
    SPACE("space"),
    DECLINED("declined"),
    BLOCKED("blocked"),
    CONFLICT("conflict"),
    INCOMPATIBLE("incompatible"),
    INVALID("invalid"),
    FAILED("failed");

    public final String reason;

    InstallFailure(String str) {
        this.reason = str;
    }
}
