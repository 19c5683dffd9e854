/*
 * Read-only view of one stored login test: an id, a last-modified time and a Properties bag from
 * which each getter reads a named key. Times are kept as ISO-8601 text and parsed on every call,
 * and a missing response time or code stands for a test still awaiting its answer.
 */
package org.obredor.atlaskerb.saml;

import java.util.Date;
import java.util.Properties;

import org.joda.time.format.ISODateTimeFormat;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;

public class TestRecord {
    private final String id;
    private final Date lastModified;
    private final Properties props;

    public TestRecord(String id, Date lastModified, Properties props) {
        this.id = id;
        // Copied so later changes to the caller's Date don't alter the record, and a null
        // lastModified fails here; the getter hands out this internal instance itself.
        this.lastModified = new Date(lastModified.getTime());
        this.props = props;
    }



    public String getId() {
        return id;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getRequestAddress() {
        return props.getProperty("requestAddress");
    }

    public String getResponseAddress() {
        return props.getProperty("responseAddress");
    }

    public Date getRequestTime() {
        return ISODateTimeFormat.dateTimeParser().parseDateTime(props.getProperty("requestTime")).toDate();
    }

    public Date getResponseTime() {
        String responseTime = props.getProperty("responseTime");
        return responseTime == null ? null :ISODateTimeFormat.dateTimeParser().parseDateTime(responseTime).toDate();
    }

    public ResponseEvaluationCode getCode() {
        String code = props.getProperty("code");

        // No stored code means no response has been evaluated yet; otherwise the text must be the
        // exact name of a ResponseEvaluationCode constant.
        if (code == null) {
            return ResponseEvaluationCode.WAITING_FOR_RESPONSE;
        }
        else {
            return ResponseEvaluationCode.valueOf(code);
        }
    }

    public String getUsername() {
        return props.getProperty("username");
    }

    public String getFullname() {
        return props.getProperty("fullname");
    }
}
