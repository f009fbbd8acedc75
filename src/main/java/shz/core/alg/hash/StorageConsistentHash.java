/*
 * Turns storage on and leaves clear, keySupplier and transfer for subclasses to move data.
 */
package shz.core.alg.hash;

/**
 * 存储型一致性Hash<br>
 */
public abstract class StorageConsistentHash extends ConsistentHash{
    
    protected StorageConsistentHash(int num){
        super(num,true);
    }
    
    protected StorageConsistentHash(){
        super(true);
    }
}
