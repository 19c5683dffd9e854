/*
 * Builds a DER SEQUENCE incrementally: each added object is DER-encoded into an in-memory buffer,
 * and close wraps the buffered bytes in a constructed SEQUENCE and writes them to the target
 * stream through the superclass, optionally under an explicit or implicit tag number.
 */
package org.bouncycastle.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DERSequenceGenerator
    extends DERGenerator
{
    public final ByteArrayOutputStream _bOut = new ByteArrayOutputStream();

    public DERSequenceGenerator(
        OutputStream out)
        throws IOException
    {
        super(out);
    }

    //
    // constructor for a tagged sequence
    //
    public DERSequenceGenerator(
        OutputStream out,
        int tagNo,
        boolean isExplicit)
        throws IOException
    {
        super(out, tagNo, isExplicit);
    }

    public void addObject(
        ASN1Encodable object)
        throws IOException
    {
        object.toASN1Primitive().encodeTo(_bOut, "DER");
    }

    public void addObject(
        ASN1Primitive primitive)
        throws IOException
    {
        primitive.encodeTo(_bOut, "DER");
    }

    @Override
    public OutputStream getRawOutputStream()
    {
        // Bytes written to this stream go into the same buffer as the encoded objects, so callers
        // must supply content that is already DER-encoded.
        return _bOut;
    }

    public void close()
        throws IOException
    {
        // constructed SEQUENCE tag
        writeDEREncoded(48, _bOut.toByteArray());
    }
}
