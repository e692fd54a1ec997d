/*
 * Installer answer for a finished install; InstallReceiver leaves it to MY_PACKAGE_REPLACED.
 * Shared through INSTANCE; any two are equal and print as "NoStatus".
 */
package app.update;

public final class NoStatus {
    public static final NoStatus INSTANCE = new NoStatus();

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof NoStatus;
    }

    @Override
    public final int hashCode() {
        return -1294432950;
    }

    @Override
    public final String toString() {
        return "NoStatus";
    }
}
