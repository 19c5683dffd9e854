/*
 * Static helpers for connector HTTP I/O: reading a whole stream into a string, and opening URL
 * connections with fixed timeouts.
 */
package org.obredor.atlaskerb.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectorIOUtil
{

    private ConnectorIOUtil()
    {
    }

    /**
     * Reads 4096 chars at a time until end of stream. The interrupt flag is checked only after
     * each read returns, so a blocked read is not cut short, and the stream is not closed.
     */
    public static String toString( final InputStream is, final String encoding )
            throws IOException, InterruptedException
    {
        final StringWriter sw = new StringWriter();
        final char[] buf = new char[4096];
        final InputStreamReader in = new InputStreamReader( is, encoding );
        int n;
        while ( -1 != ( n = in.read( buf ) ) )
        {
            if ( Thread.currentThread().isInterrupted() )
            {
                throw new InterruptedException( "IO read interrupted" );
            }
            sw.write( buf, 0, n );
        }
        return sw.toString();
    }

    public static HttpURLConnection openConnection( final String url ) throws IOException
    {

        final HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
        con.setConnectTimeout( 10_000 );
        con.setReadTimeout( 60_000 );
        return con;
    }
}
