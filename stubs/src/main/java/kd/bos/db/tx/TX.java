// Stand-in for the host platform: transactions; the store has none, so the code just runs.
package kd.bos.db.tx;

public final class TX {
    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
