/*
 * Builds raw HTTP/1.1 text responses. Each factory method creates a new Response and stores a
 * fixed status-and-header block followed by the caller's body as one string. writeTo sends that
 * string's bytes to a stream and flushes it. The headers allow any origin and declare UTF-8 plain
 * text. The stream is left open, so the caller decides when to end the response.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/*
* 构造 HTTP 响应
* */

public class ResponseFactory {
    public ResponseFactory() {
    }

    public Response notFound(String response) {
        return new Response().notFound(response);
    }

    public Response ok(String response) {
        return new Response().ok(response);
    }

    public static class Response {
        private       String response;
        private final String okHeader       = "HTTP/1.1 200 ok \r\n" +
                                              "Access-Control-Allow-Origin:*\r\n" +
                                              "Content-Type:text/plain;charset=utf-8\r\n\r\n";
        private final String notFoundHeader = "HTTP/1.1 404 not found\r\n" +
                                              "Access-Control-Allow-Origin:*\r\n" +
                                              "Content-Type:text/plain;charset=utf-8\r\n\r\n";
        private final String htmlHeader     = "HTTP/1.1 200 ok \r\n" +
                                              "Access-Control-Allow-Origin:*\r\n" +
                                              "Content-Type:text/html;charset=utf-8\r\n\r\n";

        private Response() {

        }

        public void writeTo(OutputStream output) {
            try {
                // getBytes() encodes with the platform default charset. A write failure is only
                // printed here, so the caller is not told that the send failed.
                output.write(response.getBytes());
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public Response notFound(String value) {
            // This replaces any earlier content rather than appending to it, so if a Response
            // calls ok and then notFound, only the notFound text is kept.
            this.response = notFoundHeader + value;
            return this;
        }

        public Response ok(String value) {
            this.response = okHeader + value;
            return this;
        }
    }
}
