/*
 * Runnable that calls lookup() on the given OperatorLookup when run.
 */
package app;

final class LookupTask implements Runnable {

    private final OperatorLookup lookup;

    LookupTask(OperatorLookup lookup) {
        this.lookup = lookup;
    }

    public void run() {
        lookup.lookup();
    }
}
