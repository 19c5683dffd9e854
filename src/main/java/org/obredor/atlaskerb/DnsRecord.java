package org.obredor.atlaskerb;

/**
 * Holds the results of an IP address/DNS lookup, and thus answers:
 * <ol>
 *     <li>Does this hostname represent a CNAME alias?</li>
 *     <li>What is the A record for this hostname?</li>
 *     <li>What is the CNAME alias?</li>
 * </ol>
 */
public class DnsRecord {
    /**
     * Null when the name resolved through a CNAME, since lookup then returns only the alias.
     */
    private final String aRecord;
    private final String CNAMEalias;

    public DnsRecord(String aRecord, String CNAMEalias) {
        this.aRecord = aRecord;
        this.CNAMEalias = CNAMEalias;
    }

    public String getaRecord() {
        return aRecord;
    }

    public String getCNAMEalias() {
        return CNAMEalias;
    }

    /**
     * A record is treated as an alias only when a CNAME target was recorded.
     */
    public boolean isCNAMEalias() {
        return CNAMEalias != null;
    }
}
