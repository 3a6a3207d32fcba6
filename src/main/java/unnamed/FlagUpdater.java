/*
 * Tests one flag on each FlagHolder it receives, stores the answer in the shared StateSlot and
 * also returns it.
 */
package unnamed;

public final class FlagUpdater implements Transformer
{
    public final byte flag;
    public final StateSlot target;
    
    public FlagUpdater(final StateSlot target, final int n) {
        this.target = target;
        // Only the low 8 bits of n are kept.
        this.flag = (byte)n;
    }
    
    @Override
    public final Object invoke(final Object o) {
        final byte flag = this.flag;
        final boolean set = ((FlagHolder)o).hasFlag(flag);
        final Boolean boxed = set;
        this.target.value = boxed;
        return set;
    }
}
