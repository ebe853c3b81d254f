/*
 * Maps int keys to objects through a power-of-two bucket table whose cells hold the slot index of
 * the first entry of a chain, while keys, values and next links live in parallel slot arrays. put
 * appends a new entry at the end of its chain. remove unlinks an entry, marks its slot
 * REMOVEDINDEX and stacks the slot on reuseArray, so the next insert fills it first. The slot
 * arrays double on demand, but the bucket table grows only when rehash() is called, which a caller
 * can decide with isRehashNeeded(). population and collisions track non-empty buckets and the
 * longest chain seen.
 */
package de.cm.osm2po.primitives;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A hashtable for int keys with chained collision lists.
 */
public class IntTHashMap<T> implements Iterable<T> {

    /**
     * Ends a chain in nexts and marks an empty bucket in hash.
     */
    private static final int NULLINDEX = -1; // last or not valid
    /**
     * Stored in nexts for a freed slot; the iterator and toString skip slots carrying it.
     */
    private static final int REMOVEDINDEX = -2;

    private int[] keys;
    private Object[] values;
    private int[] nexts;
    /**
     * Slots below kvSize are either live or listed on reuseArray; slots above it were never handed
     * out since the last clear.
     */
    private int kvSize; // size of used keys/values/nexts
    private int[] hash;
    private int hashMask; // power of 2-1 for fast mod ops
    /**
     * Stack of freed slot indexes, popped by addNewKeyValue before kvSize is advanced.
     */
    private int[] reuseArray;
    private int reuseArraySize = 0;
    private int size;
    /**
     * Longest chain length minus one, as a high-water mark: remove never lowers it, only clear and
     * rehash recompute it.
     */
    private int collisions;
    /**
     * Number of non-empty buckets.
     */
    private int population;

    public IntTHashMap(int capacity) {

        // Example: capacity 100 stops the loop at 128, the first power of two above it, and the
        // extra shift below makes the table 256; capacity 0 gives 4.
        int n = 0, hashSize = 0;
        while (hashSize <= capacity) {
            hashSize = 1 << ++n;
        }
        hashSize = 1 << ++n;

        hashMask = hashSize - 1;
        hash = new int[hashSize];
        nexts = new int[capacity];
        keys = new int[capacity];
        values = new Object[capacity];

        // Starting room for freed slots; remove doubles it when it is full.
        reuseArray = new int[1 + capacity / 5];

        clear();
    }

    public void clear() {
        collisions = 0;
        population = 0;
        size = 0;
        kvSize = 0;
        reuseArraySize = 0;
        // Slot contents are left in place; emptying every bucket and resetting kvSize makes them
        // unreachable and free to overwrite.
        Arrays.fill(hash, NULLINDEX);
    }

    public int getSize() {
        return size;
    }

    public int getHashSize() {
        return hashMask + 1;
    }

    public int getMaxCollisions() {
        return collisions;
    }

    public int getHashPopulation() {
        return population;
    }

    /**
     * True once there are more entries than buckets, the point at which rehash() pays.
     */
    public boolean isRehashNeeded() {
        return size > getHashSize();
    }

    private int addNewKeyValue(int prevIndex, int key, T value) {
        int i;
        // Freed slots are reused first, the last freed first, so kvSize and the arrays grow only
        // when none is free.
        if (reuseArraySize > 0) {
            i = reuseArray[--reuseArraySize];
        } else {
            int capacity = values.length;
            if (kvSize == capacity) {
                // Doubling; the max with 1 lets a map built with capacity 0 grow from nothing.
                capacity = Math.max(1, capacity * 2);
                nexts = Arrays.copyOf(nexts, capacity);
                keys = Arrays.copyOf(keys, capacity);
                values = Arrays.copyOf(values, capacity);
            }
            i = kvSize++;
        }
        ++size;
        keys[i] = key;
        values[i] = value;
        nexts[i] = NULLINDEX;
        // Links the new slot behind the chain's tail; for a new chain head the caller stores the
        // index in hash instead.
        if (prevIndex != NULLINDEX) {
            nexts[prevIndex] = i;
        }
        return i;
    }

    public void put(int key, T value) {

        // Masking keeps negative keys in range, e.g. key -1 with 256 buckets lands in bucket 255.
        final int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        if (NULLINDEX == kvIndex) { // add new key
            kvIndex = addNewKeyValue(NULLINDEX, key, value);
            hash[hashIndex] = kvIndex;
            ++population;
        } else { // overwrite or new collision
            // Counts the entries already in the chain; after the append it holds listCount + 1, so
            // collisions ends up as the longest chain minus one.
            int listCount = 0;
            int lastKvIndex = NULLINDEX;
            while (kvIndex != NULLINDEX) {
                ++listCount;
                int foundKey = keys[kvIndex];
                if (foundKey == key) { // overwrite old value if key found
                    values[kvIndex] = value;
                    return; // done
                }
                lastKvIndex = kvIndex;
                kvIndex = nexts[kvIndex];
            }
            addNewKeyValue(lastKvIndex, key, value);
            if (listCount > collisions) {
                collisions = listCount;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public T remove(int key) {
        int hashIndex = key & hashMask;
        if (hashIndex != NULLINDEX) {
            int prevKvIndex = NULLINDEX;
            int thisKvIndex = hash[hashIndex];
            while (thisKvIndex != NULLINDEX) {
                int nextKvIndex = nexts[thisKvIndex];
                int foundKey = keys[thisKvIndex];
                if (foundKey == key) { // key found ?
                    // Removing the head moves the bucket to the next entry; the bucket only
                    // becomes empty, and population drops, when that entry was the only one.
                    if (prevKvIndex == NULLINDEX) {
                        hash[hashIndex] = nextKvIndex;
                        if (nextKvIndex==NULLINDEX) { 
                            --population;
                        }
                    } else {
                        nexts[prevKvIndex] = nextKvIndex;
                    }
                    T removed = (T) values[thisKvIndex];
                    values[thisKvIndex] = null; // help GC
                    keys[thisKvIndex] = 0;
                    // hasNext and toString test for this marker to skip the slot.
                    nexts[thisKvIndex] = REMOVEDINDEX; // invalidate index
                    --size;
                    if (reuseArraySize == reuseArray.length) { // enlarge array
                        reuseArray = Arrays.copyOf(reuseArray, reuseArray.length * 2);
                    }
                    // addNewKeyValue pops this slot for the next new key.
                    reuseArray[reuseArraySize++] = thisKvIndex; // register free key
                    return removed;
                }
                prevKvIndex = thisKvIndex;
                thisKvIndex = nextKvIndex;
            }
        }
        return null; // key not found
    }

    public boolean contains(int key) {
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        while (kvIndex != NULLINDEX) {
            int foundKey = keys[kvIndex];
            if (foundKey == key) {
                return true;
            }
            kvIndex = nexts[kvIndex];
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public T get(int key) {
        T foundValue = null;
        int hashIndex = key & hashMask;
        int kvIndex = hash[hashIndex];
        while (kvIndex != NULLINDEX) {
            int foundKey = keys[kvIndex];
            if (foundKey == key) {
                foundValue = (T) values[kvIndex];
                break;
            }
            kvIndex = nexts[kvIndex];
        }
        return foundValue;
    }

    @Override
    public Iterator<T> iterator() {

        return new Iterator<T>() {

            private int idx = 0;

            @Override
            public boolean hasNext() {
                // Walks slots in storage order, not key or bucket order, and skips freed slots
                // only here; next() reads values[idx] without skipping, so each next() must follow
                // a hasNext().
                while (idx < kvSize) {
                    if (REMOVEDINDEX != nexts[idx]) {
                        return true;
                    }
                    ++idx;
                }
                return false;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                return (T) values[idx++];
            }

            @Override
            public void remove() {
                throw new RuntimeException("remove() not supported");
            }
        };
    }

    public void rehash() {

        final int oldHashSize = getHashSize();

        // The table doubles, and each entry of old bucket b ends up either in b or in b |
        // oldHashSize, depending on that one key bit, so one pass over the old buckets suffices
        // and the new upper half starts empty.
        hash = Arrays.copyOf(hash, oldHashSize << 1);
        Arrays.fill(hash, oldHashSize, hash.length, NULLINDEX);

        hashMask = hash.length - 1;

        int newHashIndex;
        int oldHashIndex;

        collisions = 0;

        for (oldHashIndex = 0; oldHashIndex < oldHashSize; ++oldHashIndex) {
            newHashIndex = oldHashIndex | oldHashSize;

            int nOld = 0;
            int nNew = 0;

            int thisKvIndex = hash[oldHashIndex];
            int prevKvIndex = NULLINDEX;
            int prevKvIndexNew = NULLINDEX;
            int nextKvIndex;

            while (thisKvIndex != NULLINDEX) {
                nextKvIndex = nexts[thisKvIndex];
                int foundKey = keys[thisKvIndex];
                // Example: with old size 4, key 13 (binary 1101) sits in bucket 1 and 13 & 4 is
                // nonzero, so it moves to bucket 5; key 9 (1001) gives 0 and stays in bucket 1.
                if ((foundKey & oldHashSize) == 0) { // key remains in old hash
                    nOld++;
                    prevKvIndex = thisKvIndex;
                } else { // key moves to new hash
                    nNew++;
                    // prevKvIndex stays the last entry kept, so unlinking here keeps the old chain
                    // connected.
                    if (prevKvIndex == NULLINDEX) {
                        hash[oldHashIndex] = nextKvIndex;
                    } else {
                        nexts[prevKvIndex] = nextKvIndex;
                    }
                    // The moved entry becomes the new chain's tail, so moved entries keep their
                    // original order.
                    nexts[thisKvIndex] = NULLINDEX;
                    if (prevKvIndexNew == NULLINDEX) {
                        hash[newHashIndex] = thisKvIndex;
                    } else {
                        nexts[prevKvIndexNew] = thisKvIndex;
                    }
                    prevKvIndexNew = thisKvIndex;
                }
                thisKvIndex = nextKvIndex;
            }
            // collisions was reset above, so it now reflects only the split chains.
            int collis = (nOld > nNew ? nOld : nNew) - 1;
            if (collis > collisions) {
                collisions = collis;
            }
            // A split bucket adds one non-empty bucket; if every entry moves, the old bucket
            // empties as the new one fills, so population is unchanged.
            if (nOld != 0 && nNew != 0) {
                population++;
            }
        }
    }

    // Not thread-safe, lists at most 10 entries
    @Override
    public String toString() {
        // Returns null for an empty map; the eleventh live slot appends "more..." instead of its
        // entry and stops.
        int n = 0;
        String s = null;
        for (int i = 0; i < kvSize; i++) {
            if (REMOVEDINDEX != nexts[i]) {
                if (null == s) {
                    s = "";
                } else {
                    s = s + "\n";
                }
                if (++n > 10) {
                    s = s + "more...";
                    break;
                }
                s = s + "[" + keys[i] + "]:" + values[i];
            }
        }
        return s;
    }

}
