/*
 * Builds random strings by sampling with replacement, each pick an independent uniform index from
 * ThreadLocalRandom.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {
    public static String randomAlphanumeric(int length) {

        // Concatenating 0-9, a-z and A-Z gives a pool of 62 characters.
        final CharSeq alNumCharSet = List.of(CharSeq.rangeClosed('0', '9'), CharSeq.rangeClosed('a', 'z'), CharSeq.rangeClosed('A', 'Z')).fold(CharSeq.empty(), CharSeq::appendAll);
        return CharSeq.ofAll(sampleWithReplacement(alNumCharSet, length)).toString();
    }

    public static <T> List<T> sampleWithReplacement(Iterable<T> population, int size) {
        return sampleWithReplacement(List.ofAll(population), size);
    }

    /**
     * An empty population makes nextInt(0) throw IllegalArgumentException.
     */
    public static <T> List<T> sampleWithReplacement(Seq<T> population, int n) {
        //size must be positive
        return List.fill(n, () -> population.get(ThreadLocalRandom.current().nextInt(population.size())));
    }
}
