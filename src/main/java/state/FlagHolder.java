/*
 * Mutable box holding one boolean, set at construction and open to direct reads and writes.
 */
package state;

public final class FlagHolder {
    public boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }
}
