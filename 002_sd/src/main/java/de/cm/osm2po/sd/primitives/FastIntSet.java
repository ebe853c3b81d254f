/*
 * Holds a fixed set of ints so that each value sits alone at index value % prime; contains and
 * remove then check a single slot. The constructor tries successive primes, starting above ten
 * times the count, until one gives every value its own slot.
 */
package de.cm.osm2po.sd.primitives;

import java.math.BigInteger;
import java.util.Arrays;

public class FastIntSet {

    public static final int NULLVALUE = Integer.MIN_VALUE;

    private int[] hash;
    private int prime;
    private int nValues;

    public FastIntSet(int[] values) {
        nValues = values.length;
        int i;
        prime = nValues * 10;
        do {
            // Example: 3 values start from 30, giving prime 31; if 5 and 36 then collide in slot
            // 5, the next attempt starts from 31 and yields 37.
            prime = (int) findNextPrime(prime);
            hash = new int[prime];
            Arrays.fill(hash, NULLVALUE);
            for (i = 0; i < nValues; i++) {
                int hashIndex = values[i] % prime;
                if (hash[hashIndex] != NULLVALUE) {
                    break;
                }
                hash[hashIndex] = values[i];
            }
        } while (i != nValues);
    }

    public boolean contains(int value) {
        int hashIndex = value % prime;
        return hash[hashIndex] == value;
    }

    public boolean remove(int value) {
        int hashIndex = value % prime;
        if (hash[hashIndex] == value) {
            // Clearing the slot is the whole removal; nValues counts the values left for isEmpty.
            hash[hashIndex] = NULLVALUE;
            --nValues;
            return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return nValues == 0;
    }

    public int[] getHash() {
        return hash;
    }

    public int getPrime() {
        return prime;
    }

    private long findNextPrime(long longNumber) {
        BigInteger bigTwo = BigInteger.valueOf(2);
        // (n + 1) | 1 is the first odd number above n, e.g. 30 gives 31 and 31 gives 33, so every
        // retry ends on a strictly larger prime.
        BigInteger bigi = BigInteger.valueOf(longNumber + 1 | 1); // | 1 make odd
        while (!bigi.isProbablePrime(128)) {
            bigi = bigi.add(bigTwo);
        }
        return bigi.longValue();
    }

}
