package org.obredor.atlaskerb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Utils for doing DNS lookups.
 */
public class DnsUtils {

    /**
     * Given a hostname, attempts to lookup:
     * <ol>
     *     <li>If the hostname exists.</li>
     *     <li>What the hostname aliases (along a CNAME alias chain) to.</li>
     *     <li>What the host's IP address is.</li>
     * </ol>
     *
     * @param hostname the hostname to lookup.
     * @return the resulting DNS record.
     * @throws NamingException if a DNS lookup error occurs.
     */
    public static DnsRecord lookup(String hostname)
            throws NamingException {
        // Each lookup opens its own JNDI DNS context and closes it in finally, even when the query
        // throws.
        DirContext ictx = null;
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, "dns:");
            ictx = new InitialDirContext( env );

            String name = hostname;

            // Cater for CNAME aliasing
            String CNAMEalias = null;
            // The chain is followed for at most 10 hops, so a CNAME loop cannot spin forever.
            for (int i = 0; i < 10; i++) {

                Attributes attributes = ictx.getAttributes(name, new String[]{"A", "CNAME"});
                Attribute aAttribute = attributes.get("A");
                Attribute cAttribute = attributes.get("CNAME");

                if (aAttribute != null) {
                    // Once any alias was followed, only the last alias is returned and the A
                    // record found for it is dropped.
                    if (CNAMEalias != null) {
                        return new DnsRecord(null, CNAMEalias);
                    }
                    // no aliasing occurred, we have found the host
                    return new DnsRecord(aAttribute.get(0) != null ? aAttribute.get(0).toString() : null, null);

                } else if (cAttribute != null) {
                    // We've found a CNAME alias

                    // Follow the alias target
                    CNAMEalias = cAttribute.get(0).toString();

                    // Strip trailing '.' characters if CNAME returns a fully qualified
                    // (non-relative) cname
                    while (CNAMEalias.endsWith("."))
                         CNAMEalias = CNAMEalias.substring(0,CNAMEalias.length()-1);

                    // The next hop queries the alias target with its trailing dots removed.
                    name = CNAMEalias;
                }
            }
            // Reached when neither record type ended the chain in 10 hops, or when the name has
            // neither an A nor a CNAME record; the input hostname itself is then returned as the A
            // record.
            return new DnsRecord(hostname, null);
        } finally {
            if (ictx != null) {
                ictx.close();
            }
        }
    }

    /**
     * Gets the A record from a hostname
     * @param hostname hostname to lookup
     * @return The A record string, or null if it does not exist.
     * @throws NamingException If a DNS lookup error occurs.
     */
    public static String getARecordFromDns(String hostname) throws NamingException {
        DirContext ictx = null;
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, "dns:");
            ictx = new InitialDirContext( env );


            Attributes attributes = ictx.getAttributes(hostname, new String[]{"A"});
            Attribute a = attributes.get("A");
            // Only the first A value is returned when the host has several.
            return a != null && a.get(0) != null ? a.get(0).toString() : null;
        }
        finally {
            if (ictx != null) {
                ictx.close();
            }
        }
    }

    /**
     * Gets the CNAME aliases of a given hostname.
     * @param hostname The hostname to lookup.
     * @return The CNAME aliases string, or null if it does not exist.
     * @throws NamingException If a DNS lookup error occurs.
     */
    public static String getCNAMEaliasFromDns(String hostname) throws NamingException {
        DirContext ictx = null;
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, "dns:");
            ictx = new InitialDirContext( env );


            Attributes attributes = ictx.getAttributes(hostname, new String[]{"CNAME"});
            Attribute a = attributes.get("CNAME");
            if (a != null) {
                // Only the first CNAME value is used.
                String CNAMEalias = a.get(0).toString();

                // Strip trailing '.' characters if CNAME returns a fully qualified
                // (non-relative) cname
                while (CNAMEalias.endsWith("."))
                     CNAMEalias = CNAMEalias.substring(0,CNAMEalias.length()-1);

                return CNAMEalias;

            }
            return null;
        }
        finally {
            if (ictx != null) {
                ictx.close();
            }
        }
    }

    /**
     * For the given IP, return the PTR record
     * @param ip in the format nn.nn.nn.nn (IPv4)
     * @return A string of the PTR record, or null if none exists, stripped of trailing dot
     */
    public static String getPtrRecordFromDns(String ip) throws NamingException {

        DirContext ictx = null;
        try {
            Hashtable<String, String> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                    "com.sun.jndi.dns.DnsContextFactory");
            env.put(Context.PROVIDER_URL, "dns:");
            ictx = new InitialDirContext( env );

            List<String> comps = new ArrayList<>();
            for (String c : ip.split("\\.")) {
                comps.add(0,c);
            }

            StringBuilder sb = new StringBuilder();
            for (String comp : comps) {
                if (sb.length() != 0) {
                    sb.append(".");
                }
                sb.append(comp);
            }
            sb.append(".in-addr.arpa.");

            Attributes attributes = ictx.getAttributes(sb.toString(), new String[]{"PTR"});
            Attribute a = attributes.get("PTR");
            // The PTR target usually ends with a dot as a fully qualified name, and that dot is
            // stripped here.
            return stripTrailingDot(a != null && a.get(0) != null ? a.get(0).toString() : null);
        }
        finally {
            if (ictx != null) {
                ictx.close();
            }
        }
    }

    private static String stripTrailingDot(String address) {
        if (address != null) {
            while (address.endsWith("."))
                 address = address.substring(0, address.length()-1);
        }
        return address;
    }
}
