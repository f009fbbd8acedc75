/*
 * A consistent hash that only routes keys. It runs with storage off, and its hooks clear, transfer
 * and both keySupplier methods do nothing or return null, so adding or deleting a node moves no
 * data.
 */
package shz.core.alg.hash;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * 非存储型一致性Hash<br>
 */
public class NonStorageConsistentHash extends ConsistentHash{
    public NonStorageConsistentHash(int num){
        super(num,false);
    }
    
    public NonStorageConsistentHash(){
        super(false);
    }
    
    @Override
    protected final void clear(String node){
        //NONE
    }
    
    @Override
    protected final Supplier<String> keySupplier(String node){
        return null;
    }
    
    @Override
    protected final void transfer(String node,String key,String nextNode){
        //NONE
    }
    
    @Override
    protected final Supplier<String> keySupplier(String node,Predicate<String> keyFilter){
        return null;
    }
    
}
