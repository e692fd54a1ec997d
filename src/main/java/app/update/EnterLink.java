/*
 * Value object for the two parts of an entry link, ask and secret, with equality and hashing based
 * on both fields.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class EnterLink {
    public final String ask;
    public final String secret;

    public EnterLink(String str, String str2) {
        this.ask = str;
        this.secret = str2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EnterLink)) {
            return false;
        }
        EnterLink enterLink = (EnterLink) obj;
        return Intrinsics.areEqual(this.ask, enterLink.ask) && Intrinsics.areEqual(this.secret, enterLink.secret);
    }

    @Override
    public final int hashCode() {
        // The hash is 31 * ask.hashCode() + secret.hashCode(), so both fields must be non-null
        // when it is called.
        return this.secret.hashCode() + (this.ask.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "EnterLink(ask=" + this.ask + ", secret=" + this.secret + ")";
    }
}
