/*
 * Streams Crowd REST-style XML straight to a servlet response, element by element, without
 * building a document in memory. startDocument sets the content type and wraps the response
 * stream; callers then make start, output and end calls in document order and finish with
 * endDocument, which flushes. Every writer is synchronized and records when output last added
 * bytes, and keepalive uses that to insert an XML comment, flushed at once, after more than a
 * minute without output.
 */
package org.obredor.atlaskerb.connector.crowdserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.text.StringEscapeUtils;
import org.obredor.atlaskerb.connector.model.crowdapi.GroupItem;
import org.obredor.atlaskerb.connector.model.crowdapi.MembershipItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserItem;
import org.obredor.atlaskerb.connector.model.crowdapi.UserMember;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCrowdResponseDocumentHandler implements CrowdResponseDocumentHandler, CrowdSocketKeepalive {
    /**
     * Kept in nanoseconds because it is compared with differences of System.nanoTime().
     */
    private final static long KEEPALIVE_INTERVAL = TimeUnit.MINUTES.toNanos(1);
    private static final Logger log = LoggerFactory.getLogger(DefaultCrowdResponseDocumentHandler.class);
    private final PrintWriter pw;
    private final CountingOutputStream cos;
    /**
     * nanoTime of the last write that grew the byte count; lastCount is the count at that moment.
     */
    private long lastWrite = 0;
    private long lastCount = 0;

    private DefaultCrowdResponseDocumentHandler(OutputStream os) {
        this.cos = new CountingOutputStream(os);
        // UTF-8 encoding matches the charset declared in the content type.
        this.pw = new PrintWriter(new OutputStreamWriter(cos, StandardCharsets.UTF_8));
        // Starts the clock at creation so the first keepalive waits a full interval.
        this.lastWrite = System.nanoTime();
    }

    public static DefaultCrowdResponseDocumentHandler startDocument(HttpServletResponse res) {
        try {
            res.setContentType("text/xml;charset=UTF-8");
            return new DefaultCrowdResponseDocumentHandler(res.getOutputStream());
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only flushes; the response stream is not closed here.
     */
    public synchronized void endDocument() {
        pw.flush();
        updateLastWriteTime();
    }

    @Override
    public synchronized void startUsers() {
        try {
            pw.println("<users expand=\"users\">");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void endUsers() {
        try {
            pw.println("</users>");
        } catch (Exception e) {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void startGroups() {
        try {
            pw.println("<groups expand=\"groups\">");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void endGroups() {
        try {
            pw.println("</groups>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void startMemberships() {
        try {
            pw.println("<memberships>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void endMemberships() {
        try {
            pw.println("</memberships>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputUser(UserItem user) {
        try {
            // Attribute values are escaped with XML 1.1 rules, so quotes and angle brackets in
            // names cannot break the element.
            pw.println("<user name=\"" + StringEscapeUtils.escapeXml11(user.getName()) + "\">");
            textElem(user.getFirstName(), "first-name");
            textElem(user.getLastName(), "last-name");
            textElem(user.getDisplayName(), "display-name");
            textElem(user.getEmail(), "email");
            textElem(user.getKey(), "key");
            textElem(Boolean.toString(user.isActive()), "active");
            // An empty attributes element is always written.
            pw.println("<attributes/>");
            pw.println("</user>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputGroup(GroupItem group) {
        try {
            pw.println("<group name=\"" + StringEscapeUtils.escapeXml11(group.getName()) + "\">");
            textElem(group.getDescription(), "description");
            textElem(group.getType(), "type");
            textElem(Boolean.toString(group.isActive()), "active");
            pw.println("<attributes/>");
            pw.println("</group>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputMembership(MembershipItem membership) {
        try {
            pw.println("<membership group=\"" + StringEscapeUtils.escapeXml11(membership.getName()) + "\">");
            pw.println("<users>");
            // One self-closing user element is written per member name.
            for (UserMember member : membership.getUserCollection().getUsers()) {
                pw.println("<user name=\"" + StringEscapeUtils.escapeXml11(member.getName()) + "\" />");
            }
            pw.println("</users>");
            pw.println("</membership>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void outputError(String message, String reason) {
        try {
            pw.println("<error>");
            textElem(reason, "reason");
            textElem(message, "message");
            pw.println("</error>");
        } finally {
            updateLastWriteTime();
        }
    }

    @Override
    public synchronized void keepalive() {
        long nanosSinceLastWrite = System.nanoTime() - lastWrite;
        // With a one-minute interval, a last write 61 seconds ago triggers a comment and one 59
        // seconds ago does nothing.
        if (nanosSinceLastWrite > KEEPALIVE_INTERVAL) {
            log.debug("sending keepalive");
            pw.println("<!-- keepalive -->");
            // Flushed at once so the comment actually reaches the client instead of sitting in the
            // writer's buffer.
            pw.flush();
            updateLastWriteTime();
        }
    }

    private void updateLastWriteTime() {
        // Counts bytes that reached the underlying stream, not characters held in the writer's
        // buffer; lastWrite moves only when that count grows.
        int bytesWritten = cos.getCount();
        if(bytesWritten > lastCount) {
            lastWrite = System.nanoTime();
            lastCount = bytesWritten;
        }
    }

    /**
     * Both the tag name and the text are escaped before being written on one line.
     */
    private void textElem(String text, String tagName) {
        pw.println("<" + StringEscapeUtils.escapeXml11(tagName) + ">" +
            StringEscapeUtils.escapeXml11(text) +
            "</" + StringEscapeUtils.escapeXml11(tagName) + ">");
    }
}
