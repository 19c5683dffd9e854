/*
 * Parses a dotted version string with an optional dash suffix into integer parts and a snapshot
 * flag, and orders versions by those parts. compareTo, equals and hashCode treat missing trailing
 * parts as zero and ignore the snapshot flag, so 1.2, 1.2.0 and 1.2-SNAPSHOT are equal.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Map;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Version implements Comparable<Version>{
    public final List<Integer> numbers;
    public final boolean isSnapshot;

    private final Map<String, Integer> semanticVersions;

    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    public static final String PATCH = "patch";


    public final String stringValue;

    public Version(String version) {
        final Option<String> maybeVersion = Option.of(version);
        stringValue = maybeVersion.getOrElse("");
        // Snapshot only when the text between the first and second dash is exactly SNAPSHOT;
        // 1.0-rc-SNAPSHOT is not one.
        isSnapshot =
                maybeVersion
                        .map(ver -> ver.split("-"))
                        .filter(parts -> parts.length >= 2)
                        .map(parts -> parts[1].equals("SNAPSHOT"))
                        .getOrElse(false);
        // Takes the text before the first dash; if the input is null or empty or any dotted part
        // is not an integer, the whole list is empty rather than partly parsed.
        numbers =
                maybeVersion
                        .map(ver -> ver.split("-")[0])
                        .map(numberPart -> numberPart.split("\\."))
                        .map((List::of))
                        .toTry()
                        .mapTry(numbers -> numbers.map(Integer::parseInt))
                        .getOrElse(List::empty);

        // Missing parts map to -1, so every getter below returns a defined Option; 1.2 has patch
        // -1.
        semanticVersions = HashMap.of(
                MAJOR, Try.of(() -> numbers.get(0)).getOrElse(-1),
                MINOR, Try.of(() -> numbers.get(1)).getOrElse(-1),
                PATCH, Try.of(() -> numbers.get(2)).getOrElse(-1)
        );
    }

    public Option<Integer> getMajor() {
        return semanticVersions.get(MAJOR);
    }
    public Option<Integer> getMinor() {
        return semanticVersions.get(MINOR);
    }
    public Option<Integer> getPatch() {
        return semanticVersions.get(PATCH);
    }


    public static Version empty() {
        return new Version("");
    }

    public String stringValue() {
        return stringValue;
    }

    public int buildNumber() {
        // Joins the parts with 00 and appends 00, so 1.2.3 becomes "100200300", that is 100200300.
        // A value above Integer.MAX_VALUE fails to parse and gives -1, while an empty parts list
        // gives "00", that is 0.
        return Try.of(() -> numbers.map(Object::toString).intersperse("00").append("00").foldLeft("", String::concat))
                .mapTry(Integer::parseInt)
                .getOrElse(-1);
    }

    @Override
    public String toString() {
        return "Version{" +
                "stringValue='" + stringValue + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Version version = (Version) o;
        return compareTo(version) == 0;
    }

    /**
     * Example: 1.2.0 reverses to [0,2,1] and 1.2 to [2,1]; dropping the leading zeros hashes both
     * as [2,1].
     */
    @Override
    public int hashCode() {
        // Trailing zeros are ignored, matching compareTo/equals
        return Objects.hash(numbers.reverse().dropWhile(number -> number == 0));
    }

    @Override
    public int compareTo(@NonNull Version another) {
        // The shorter list is padded with zeros; 1.2 against 1.10 compares 2 with 10 and returns
        // -1.
        final int maxLength = Math.max(numbers.size(), another.numbers.size());
        for (int i = 0; i < maxLength; i++) {
            final int thisVersion = i < numbers.size() ? numbers.get(i) : 0;
            final int otherVersion = i < another.numbers.size() ? another.numbers.get(i) : 0;
            if (thisVersion != otherVersion) {
                return thisVersion < otherVersion ? -1 : 1;
            }
        }
        return 0;
    }
}
