/*
 * Splits a URI into a base, a raw path and query parameters, lets callers add parameters, and
 * joins everything back into an absolute or path-only string. Parameters live in an
 * insertion-ordered map and are stored already URL-encoded. Output order therefore follows first
 * insertion, and a repeated key keeps only its last value.
 */
package org.obredor.atlaskerb.connector;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ConnectorURIBuilder
{

    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final String baseUrl;
    private final String path;


    private ConnectorURIBuilder( String baseUrl, String path )
    {
        this.baseUrl = baseUrl;
        this.path = path;
    }

    /**
     * Keeps only scheme, host and port; user info and fragment are dropped, and getPort gives -1
     * when no port is present, which leaves it out. Each query pair is decoded and then re-encoded
     * by queryParam, so "q=a%20b&x" is stored as q -> "a+b" and x -> "". A malformed URI throws
     * IllegalArgumentException.
     */
    public static ConnectorURIBuilder builder( String uri )
    {
        try
        {
            final URI parsedUri = new URI( uri );

            final int port = parsedUri.getPort();
            String baseUrl = parsedUri.getScheme() + "://" + parsedUri.getHost();
            if ( port > 0 )
            {
                baseUrl += ":" + port;
            }

            final String path = StringUtils.defaultIfBlank( parsedUri.getRawPath(), "" );
            final ConnectorURIBuilder builder = new ConnectorURIBuilder( baseUrl, path );

            final String query = parsedUri.getRawQuery();
            if ( query != null )
            {
                final String[] keyValues = query.split( "&" );

                for ( String keyValue : keyValues )
                {
                    final String[] kv = keyValue.split( "=", 2 );
                    builder.queryParam( decode( kv[ 0 ] ), kv.length > 1 ? decode( kv[ 1 ] ) : "" );
                }
            }

            return builder;
        }
        catch ( URISyntaxException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    public ConnectorURIBuilder queryParam( String key, String value )
    {
        queryParams.put( encode( key ), encode( value ) );
        return this;
    }


    public String toString( boolean relative )
    {
        String result = relative ? path : baseUrl + path;

        // With no parameters the joined string is empty and no "?" is added. For path "/v1/users"
        // and q="a+b" the relative form is "/v1/users?q=a+b".
        String queryString = queryParams.entrySet().stream()
                .map( e -> e.getKey() + "=" + e.getValue() )
                .collect( Collectors.joining( "&" ) );

        if ( !StringUtils.isBlank( queryString ) )
        {
            result += "?" + queryString;
        }

        return result;
    }

    @Override
    public String toString()
    {
        return toString( false );
    }


    private String encode( String value )
    {
        try
        {
            return URLEncoder.encode( value, StandardCharsets.UTF_8.name() );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new RuntimeException( e );
        }
    }

    private static String decode( String value )
    {
        try
        {
            return URLDecoder.decode( value, StandardCharsets.UTF_8.name() );
        }
        catch ( UnsupportedEncodingException e )
        {
            throw new RuntimeException( e );
        }
    }

}
