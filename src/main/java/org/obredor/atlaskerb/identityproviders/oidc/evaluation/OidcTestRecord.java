/*
 * Reads an OIDC test login record from a Properties object that the caller supplies and this class
 * keeps without copying. Each getter reads one named key, so later changes to that object are
 * visible through this record. The time getters parse ISO date-time text on every call, and the
 * code getter maps the stored code name to a response code.
 */
package org.obredor.atlaskerb.identityproviders.oidc.evaluation;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Date;
import java.util.Properties;

import org.joda.time.format.ISODateTimeFormat;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.saml.TestRecord;

public class OidcTestRecord extends TestRecord {

    private final String id;
    private final Date lastModified;
    private final Properties props;

    public OidcTestRecord(String id, Date lastModified, Properties props) {
        super(id, lastModified, props);
        this.id = id;
        // The date is copied so that later changes to the caller's Date do not reach this record,
        // so lastModified must be non-null.
        this.lastModified = new Date(lastModified.getTime());
        this.props = props;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getLastModified() {
        return lastModified;
    }

    public String getTargetUrl() {
        return props.getProperty("targetUrl");
    }

    @Override
    public String getResponseAddress() {
        return props.getProperty("responseAddress");
    }

    public String getErrorCode() { return props.getProperty("errorCode"); }

    public String getErrorMessage() { return props.getProperty("errorMessage"); }

    public String getError() { return props.getProperty("error"); }

    @Override
    public Date getRequestTime() {
        // Returns null when the key is absent. Text the ISO parser rejects makes the parse throw
        // rather than return null.
        return Option.of(props.getProperty("requestTime")).map(
                time -> ISODateTimeFormat.dateTimeParser().parseDateTime(
                        time
                ).toDate()
        ).getOrNull();
    }

    @Override
    public Date getResponseTime() {
        String responseTime = props.getProperty("responseTime");
        return responseTime == null
                ? null
                : ISODateTimeFormat.dateTimeParser().parseDateTime(
                        responseTime
                ).toDate();
    }

    @Override
    public ResponseEvaluationCode getCode() {
        String code = props.getProperty("code");
        // A record with no code yet counts as still waiting for the provider's reply.
        if (code == null) {
            return ResponseEvaluationCode.WAITING_FOR_RESPONSE;
        }

        // A stored name that matches no constant yields UNKNOWN instead of an exception.
        return Try.of(() -> ResponseEvaluationCode.valueOf(code)).getOrElse(ResponseEvaluationCode.UNKNOWN);
    }

    @Override
    public String getUsername() {
        return props.getProperty("username");
    }

    @Override
    public String getFullname() {
        return props.getProperty("fullname");
    }
}
