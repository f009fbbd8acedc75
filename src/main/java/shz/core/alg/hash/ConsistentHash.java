/*
 * Maps string keys onto a ring of nodes. Each node is placed at num points, positioned by the low
 * four bytes of an MD5 digest, and a key belongs to the first point at or after its own hash,
 * wrapping past the top. setNodes builds the ring once, and it must run with a non-blank node
 * before get, add or delete, because nodes and loop stay null until then. When storage is on, add
 * and delete work out which hash arcs change owner and pass the affected keys to the subclass
 * through keySupplier and transfer.
 */
package shz.core.alg.hash;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import shz.core.Coder;
import shz.core.NullHelp;
import shz.core.ToMap;

/**
 * 一致性Hash<br>
 * - 如果存储数据,则需要提供数据转移实现<br>
 */
public abstract class ConsistentHash{
    /**虚拟节点数*/
    private final int num;
    /**是否存储数据*/
    private final boolean storage;
    /**节点集合*/
    private Set<String> nodes;
    /**节点环*/
    private volatile ConcurrentSkipListMap<Long,String> loop;
    
    /**
     * Zero or negative counts are rejected because every node needs at least one point on the
     * ring.
     */
    protected ConsistentHash(int num,boolean storage){
        if(num <= 0) throw new IllegalArgumentException("虚拟节点数不能小于1");
        this.num = num;
        this.storage = storage;
    }
    
    protected ConsistentHash(boolean storage){
        // Uses 128 points per node.
        this(128,storage);
    }
    
    /**
     * 设置节点集合(仅首次设置生效)
     */
    public final void setNodes(Set<String> nodes){
        if(NullHelp.isEmpty(nodes)) return;
        // Blank names are dropped, so a set holding only blanks leaves the ring unbuilt.
        nodes = nodes.stream().filter(NullHelp::nonBlank).collect(Collectors.toSet());
        if(NullHelp.isEmpty(nodes)) return;
        // Double-checked locking on the volatile ring: only the first call that brings at least
        // one non-blank name builds it, and later calls change nothing, even with other nodes.
        if(loop == null)
            synchronized(this){
                if(loop == null){
                    this.nodes = nodes;
                    loop = new ConcurrentSkipListMap<>();
                    // Point i of a node sits at hash(node + "-" + i); if two points hash alike,
                    // the later put takes the slot.
                    this.nodes.forEach(node -> {
                        for(int i = 0; i < num; i++)
                            loop.put(hash(joint(node,i)),node);
                    });
                }
            }
    }
    
    private String joint(String node,int i){
        return node + "-" + i;
    }
    
    /**
     * 取Hash值<br>
     * - 取MD5摘要的前4个字节(低位在前)作为无符号32位整数<br>
     *
     * @return [0,0xffffffff]
     */
    protected long hash(String key){
        final byte[] bytes = Coder.hash(key.getBytes(StandardCharsets.UTF_8),"MD5");
        // The first four digest bytes are read low byte first, so bytes 01 02 03 04 give
        // 0x04030201. Each byte is masked with 0xff so sign extension can't set high bits, and the
        // top byte is widened to long before the shift so values above 0x7fffffff stay positive.
        final long v = (long)(bytes[3] & 0xff) << 24 |
                       (bytes[2] & 0xff) << 16 |
                       (bytes[1] & 0xff) << 8 |
                        bytes[0] & 0xff;
        return v & 0xffffffffL;
    }
    
    /**
     * 获取key的对应节点
     */
    public final String get(String key){
        if(NullHelp.isBlank(key)) return null;
        // A blank key or an empty ring yields null instead of a node.
        return loop.isEmpty() ? null : ceiling(hash(key));
    }
    
    /**
     * Returns the node at hash when hash is itself a point, otherwise the node at the next higher
     * point, wrapping to the lowest. With points 100 and 500, hash 300 goes to 500 and hash 600
     * goes to 100. The ring must not be empty.
     */
    private String ceiling(long hash){
        String node = loop.get(hash);
        if(node == null && !loop.containsKey(hash)){
            final Long ceilingKey = loop.ceilingKey(hash);
            return loop.get(ceilingKey == null ? loop.firstKey() : ceilingKey);
        }
        else
            return node;
    }
    
    /**
     * 删除节点
     */
    public final boolean delete(String node){
        // Blank or unknown names return false without touching the ring.
        if(NullHelp.isBlank(node) || !nodes.remove(node)) return false;
        // Removing the last node empties the ring and hands the node to clear instead of moving
        // its data, since no node is left to receive it.
        if(nodes.isEmpty()){
            loop.clear();
            clear(node);
            return true;
        }
        final long[] hashes = new long[num];
        // The node's points leave the ring before the arcs are computed, so floorKey and ceiling
        // below see the ring as it will stay.
        for(int i = 0; i < num; i++){
            hashes[i] = hash(joint(node,i));
            loop.remove(hashes[i]);
        }
        if(!storage) return true;
        final Supplier<String> keySupplier = keySupplier(node);
        if(keySupplier == null) return true;
        //key: 要转移的新节点  value: 判断可转移的Hash映射
        final Map<String,LongPredicate> map = ToMap.get(nodes.size()).build();
        //key转移判断断言,本次Hash范围为 (floor,hash],floor大于hash时跨越环首尾
        for(int i = 0; i < num; i++){
            final long hash = hashes[i];
            // Each removed point owned (floor, hash], where floor is the nearest remaining lower
            // point, and that arc now goes to ceiling(hash), the next remaining point. With floor
            // 4000000000 and hash 100 the arc wraps: v > 4000000000 or v <= 100.
            final long floorKey = floorKey(hash);
            final LongPredicate predicate = floorKey > hash ? v -> v > floorKey || v <= hash : v -> v > floorKey && v <= hash;
            final String ceiling = ceiling(hash);
            final LongPredicate oldPredicate = map.get(ceiling);
            // Several removed points can feed the same successor, so their tests are joined with
            // OR.
            map.put(ceiling,oldPredicate == null ? predicate : v -> oldPredicate.test(v) || predicate.test(v));
        }
        //迁移数据
        final String[] ceilings = new String[map.size()];
        final LongPredicate[] predicates = new LongPredicate[map.size()];
        int i = 0;
        // Copies the map into parallel arrays; after this loop, i holds the number of successors
        // and bounds the scan below.
        for(Map.Entry<String,LongPredicate> kv : map.entrySet()){
            ceilings[i] = kv.getKey();
            predicates[i] = kv.getValue();
            i++;
        }
        String key;
        // Each key of the removed node goes to the first successor whose arc holds its hash, and a
        // key matching none is not transferred. The supplier ends the loop by returning null.
        while((key = keySupplier.get()) != null){
            final long hash = hash(key);
            for(int j = 0; j < i; j++){
                if(predicates[j].test(hash)){
                    transfer(node,key,ceilings[j]);
                    break;
                }
            }
        }
        return true;
    }
    
    /**
     * 最后一个节点被删除后调用,可以执行数据清除方法<br>
     *
     * @param node 已删除的节点
     */
    protected abstract void clear(String node);
    
    /**
     * Nearest point at or below hash, wrapping to the highest point when none is lower; the ring
     * must be non-empty.
     */
    private long floorKey(long hash){
        final Long floorKey = loop.floorKey(hash);
        return floorKey == null ? loop.lastKey() : floorKey;
    }
    
    /**
     * 获取该节点的key迭代器(调用前已将node删除,该方法用于数据迁移)<br>
     *
     * @param node 已删除的(废弃的)节点,可以安全读取
     * @return 迭代器,空则不进行数据转移
     */
    protected abstract Supplier<String> keySupplier(String node);
    
    /**
     * 将node节点上的某个key转移到nextNode节点上<br>
     *
     * @param node     原节点
     * @param key      key取自keySupplier的返回值
     * @param nextNode 当前最新/将归属节点
     */
    protected abstract void transfer(String node,String key,String nextNode);
    
    /**
     * 添加节点
     */
    public final boolean add(String node){
        // Blank or already present names are refused with false.
        if(NullHelp.isBlank(node) || nodes.contains(node)) return false;
        final long[] hashes = new long[num];
        for(int i = 0; i < num; i++)
            hashes[i] = hash(joint(node,i));
        Map<String,LongPredicate> map = null;
        // Arcs are read from the ring before the new points go in, so each test covers the keys
        // that the current owner, ceiling(hash), will lose to the new node. An empty node set
        // skips this, because floorKey would fail on an empty ring.
        if(storage && !nodes.isEmpty()){
            //key: 数据所在的原节点  value: 判断可转移的Hash映射
            map = ToMap.get(nodes.size()).build();
            //key转移判断断言,本次Hash范围为 (floor,hash],floor大于hash时跨越环首尾
            for(int i = 0; i < num; i++){
                final long hash = hashes[i];
                final long floorKey = floorKey(hash);
                final LongPredicate predicate = floorKey > hash ? v -> v > floorKey || v <= hash : v -> v > floorKey && v <= hash;
                final String ceiling = ceiling(hash);
                final LongPredicate oldPredicate = map.get(ceiling);
                map.put(ceiling,oldPredicate == null ? predicate : v -> oldPredicate.test(v) || predicate.test(v));
            }
        }
        // The node and its points are added before any keys move, so keySupplier and transfer see
        // the new node already in place.
        nodes.add(node);
        for(int i = 0; i < num; i++)
            loop.put(hashes[i],node);
        if(map != null)
            map.forEach((ceiling,predicate) -> {
                // Each former owner is asked only for keys whose hash falls in one of its lost
                // arcs; a null supplier skips that owner.
                final Supplier<String> keySupplier = keySupplier(ceiling,k -> predicate.test(hash(k)));
                if(keySupplier == null) return;
                String key;
                while((key = keySupplier.get()) != null)
                    transfer(ceiling,key,node);
            });
        return true;
    }
    
    /**
     * 获取满足条件的key迭代器(调用前已添加新节点,该方法用于数据迁移)<br>
     * - 调用有数据转移需求时,才会调用该实现<br>
     *
     * @param node      数据所在的原节点
     * @param keyFilter 需要转移的key的判断条件
     * @return 迭代器,空则不进行数据转移
     */
    protected abstract Supplier<String> keySupplier(String node,Predicate<String> keyFilter);
    
    public final int getNum(){
        return num;
    }
    
    public final boolean isStorage(){
        return storage;
    }
    
    /**
     * Returns the set that add and delete edit, not a copy.
     */
    public final Set<String> getNodes(){
        return nodes;
    }
    
    /**
     * Returns the live ring map that get, add and delete use.
     */
    public final ConcurrentSkipListMap<Long,String> getLoop(){
        return loop;
    }
}
