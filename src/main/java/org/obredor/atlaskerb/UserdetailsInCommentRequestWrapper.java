/*
 * Wraps an HTTP request so that a submitted comment carries a "Posted by:" line with the given
 * user details. getParameter and getParameterValues append the line to the "comment" parameter.
 * When overrideInputstream is set, the whole body is read as UTF-8, the line is inserted into the
 * quoted value after a "body" key, and the rewritten bytes are served as the stream. getReader
 * decodes the same stream. With null user details, the first comment value becomes null or the
 * body becomes empty.
 */
package org.obredor.atlaskerb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserdetailsInCommentRequestWrapper extends HttpServletRequestWrapper {

     private static final String COMMENT_PARAMETER = "comment";
     private final String userdetails;
     private final String postedUserDetails;
     private final boolean overrideInputstream;
     private final Logger log = LoggerFactory.getLogger(getClass());
     private final HttpServletRequest request;


     public UserdetailsInCommentRequestWrapper(HttpServletRequest request, String userdetails, boolean overrideInputstream) {
           super(request);
           this.userdetails=userdetails;
           this.overrideInputstream = overrideInputstream;
           this.postedUserDetails = "Posted by: " + userdetails;
           this.request = request;
     }

     @Override
     public String[] getParameterValues(String name) {
           // Only element 0 of the returned array is changed, and it is set to null when there are
           // no user details.
           String[] values = request.getParameterValues(name);
           if(COMMENT_PARAMETER.equals(name)&&values!=null&&values.length>0)
           {
                 if(userdetails!=null) {
                       values[0] = values[0] + "\r\n\r\n" + postedUserDetails;
                 }
                 else{
                       values[0] = null;
                 }
           }
           return values;
     }

     @Override
     public String getParameter(String name) {
           String parameter = request.getParameter(name);
           if (COMMENT_PARAMETER.equals(name)) {
                 // Unlike getParameterValues, this appends the line without checking userdetails
                 // or the parameter value.
                 return parameter + "\r\n\r\n" + postedUserDetails;
           } else {
                 return parameter;
           }
     }


     @Override
     public ServletInputStream getInputStream() throws IOException {
           // The whole body is read into memory in 128-char chunks. The reader is closed in
           // finally, and body is set there from whatever was read.
           if(overrideInputstream){
                 StringBuilder stringBuilder = new StringBuilder();
                 BufferedReader bufferedReader = null;
                 String body;
               try {

                 InputStream inputStream = request.getInputStream();
                 if (inputStream != null) {
                       bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                       char[] charBuffer = new char[128];
                       int bytesRead = -1;
                       while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                             stringBuilder.append(charBuffer, 0, bytesRead);
                       }
                 } else {
                       stringBuilder.append("");
                 }
               } catch (IOException ex) {
                       throw ex;
               } finally {
                       if (bufferedReader != null) {
                           try {
                               bufferedReader.close();
                           } catch (IOException ex) {
                               throw ex;
                           }
                       }
                       body = stringBuilder.toString();
               }
               // Because matches() needs the whole string and "." doesn't cross line breaks, a
               // body containing a newline falls through to the warn branch.
               if (userdetails != null && body.matches(".*\"body\".*:.*\".*\".*")) {
                     log.debug("Adding user details to anonymous comment: " + userdetails);
                     // The greedy groups leave only the last quote and what follows it for $3, so
                     // the text is inserted before the body's final quote. Example: {"body":"hi"}
                     // becomes {"body":"hi\r\n\r\nPosted by: …"}, where "\\\\r" in the replacement
                     // yields the JSON escape backslash-r, not a real line break.
                     body = body.replaceFirst("(.*\"body\".*:.*\")(.*)(\".*)", "$1$2\\\\r\\\\n\\\\r\\\\n" + postedUserDetails + "$3");
               } else if (userdetails == null) {
                       body = "";
                       log.debug("Storing empty anonymous comment (which is not saved) since userdetails are null which indicates no identity was found using Kerberos");
               } else {
                       log.warn("Storing empty anonymous comment since comment format was of unknown type: " + body);
                       body = "";
               }

               // Encoding back to UTF-8 matches the decoding above, so the byte length changes
               // only by the inserted text.
               final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));


               // read() passes through to the byte array and returns -1 at its end, as
               // ByteArrayInputStream does.
               ServletInputStream servletInputStream = new ServletInputStream() {

                 @Override
                 public boolean isFinished() {
                       return false;
                 }

                 @Override
                 public boolean isReady() {
                       return false;
                 }

                 @Override
                 public void setReadListener(ReadListener readListener) {

                 }

                 @Override
                 public int read() {
                       return byteArrayInputStream.read();
                 }
               };
               return servletInputStream;
           }
           else{
                return request.getInputStream();
           }
     }

     @Override
     public BufferedReader getReader() throws IOException {
           // The reader decodes the rewritten stream, so reader users see the same change as
           // stream users.
           return new BufferedReader(new InputStreamReader(this.getInputStream(), StandardCharsets.UTF_8));
     }
}
