/*
 * Abstract base for input streams that read a bounded part of an underlying stream; it keeps the
 * limit for subclasses and passes end-of-contents detection to an indefinite-length parent.
 */
package org.bouncycastle.asn1;

import java.io.InputStream;

public abstract class LimitedInputStream
    extends InputStream
{
    public final InputStream _in;
    private int _limit;

    public LimitedInputStream(
        InputStream in,
        int limit)
    {
        this._in = in;
        this._limit = limit;
    }

    int getLimit()
    {
        return _limit;
    }

    public void setParentEofDetect(boolean on)
    {
        // Parents of any other type are left untouched by this call.
        if (_in instanceof IndefiniteLengthInputStream)
        {
            ((IndefiniteLengthInputStream)_in).setEofOn00(on);
        }
    }
}
