/*
 * Defines the HTTP contract that connectors call through. A request is either a GET by URL or a
 * POST described by a PostRequest, and each is answered with a Response that keeps the status
 * code, the body as one string and the header map. JsonPostRequest is the JSON form of a POST.
 * AuthContext opens connections that already carry a fixed set of request headers. Response parses
 * its body only when one of its JSON getters is called.
 */
package org.obredor.atlaskerb.connector;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.obredor.atlaskerb.connector.api.ConnectorApiException;

public interface ConnectorHttpClient
{
    Response httpGet( String url ) throws ConnectorApiException, InterruptedException;

    Response httpPost( PostRequest postRequest ) throws InterruptedException, ConnectorApiException;

    interface PostRequest
    {
        String getUrl();

        String getAcceptType();

        String getContentType();

        String getPostBody();
    }


    class AuthContext
    {
        private final Map<String, String> headers;

        public AuthContext( Map<String, String> headers )
        {
            this.headers = headers;
        }

        /**
         * Goes through ConnectorIOUtil.openConnection so the shared connect and read timeouts
         * apply, then sets every entry of the header map as a request property. The map is held by
         * reference, so later changes to it show up on later connections.
         */
        public HttpURLConnection openConnection( final String url ) throws IOException
        {

            final HttpURLConnection conn = ConnectorIOUtil.openConnection( url );

            headers.forEach( conn::setRequestProperty );
            return conn;
        }
    }

    class Response
    {
        private final int responseCode;
        private final String responseString;
        private final Map<String, List<String>> headerFields;

        public Response( int responseCode, String responseString,
                         Map<String, List<String>> headerFields )
        {
            this.responseCode = responseCode;
            this.responseString = responseString;
            this.headerFields = headerFields;
        }

        public int getResponseCode()
        {
            return responseCode;
        }

        public Map<String, List<String>> getHeaderFields()
        {
            return headerFields;
        }

        /**
         * Parses the stored body again on each call; a body that is not a JSON array makes the
         * parser throw.
         */
        public JSONArray getAsJSONArray()
        {
            return new JSONArray( responseString );
        }

        public JSONObject getAsJSONObject()
        {
            return new JSONObject( responseString );
        }
    }

    class JsonPostRequest implements PostRequest
    {
        final private String url;
        final private JSONObject object;

        public JsonPostRequest( String url, JSONObject object )
        {
            this.url = url;
            this.object = object;
        }

        @Override
        public String getUrl()
        {
            return url;
        }

        @Override
        public String getAcceptType()
        {
            return "application/json";
        }

        @Override
        public String getContentType()
        {
            return "application/json";
        }

        @Override
        public String getPostBody()
        {
            return object.toString();
        }
    }

}
