/*
 * Stand-in for the Bloom filter library that PasswordPanel imports (com.skjegstad.utils),
 * which no package registry serves. Written here from its callers: only the members they use,
 * plus add(), which builds the common-words filter res/wordfilt.ser.
 */
package com.skjegstad.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;

/**
 * A Bloom filter over a BitSet of {@code expectedElements * bitsPerElement} bits, with
 * {@code k} bit positions per element taken from the SHA-256 digest of its text (double hashing).
 */
public class BloomFilter<E> {
    private final BitSet bits;
    private final int size;
    private final int k;
    private int added;

    public BloomFilter(int expectedElements, int bitsPerElement, int k, BitSet bits) {
        this.size = expectedElements * bitsPerElement;
        this.k = k;
        this.bits = bits;
        // A filter handed in already filled: estimate how many elements set its bits.
        int set = bits.cardinality();
        this.added = set == 0 ? 0
                : (int) Math.round(-((double) size / k) * Math.log1p(-Math.min(set, size - 1) / (double) size));
    }

    private int[] positions(E element) {
        byte[] d;
        try {
            d = MessageDigest.getInstance("SHA-256").digest(String.valueOf(element).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long h1 = 0, h2 = 0;
        for (int i = 0; i < 8; i++) {
            h1 = (h1 << 8) | (d[i] & 0xff);
            h2 = (h2 << 8) | (d[i + 8] & 0xff);
        }
        int[] out = new int[k];
        for (int i = 0; i < k; i++)
            out[i] = (int) Math.floorMod(h1 + i * h2, (long) size);
        return out;
    }

    public void add(E element) {
        for (int p : positions(element))
            bits.set(p);
        added++;
    }

    public boolean contains(E element) {
        for (int p : positions(element))
            if (!bits.get(p))
                return false;
        return true;
    }

    /** Number of elements added (estimated from the bits for a filter loaded already filled). */
    public int count() {
        return added;
    }

    public double getFalsePositiveProbability() {
        return Math.pow(1 - Math.exp(-(double) k * added / size), k);
    }
}
