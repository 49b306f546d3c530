package unnamed;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * A small HTTP server on NanoHTTPD: a subclass answers each Request in serve(Request); by default
 * every request gets NOT_FOUND.
 */
public class HttpServer extends NanoHTTPD {

    public HttpServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        return serve(new Request(session));
    }

    public Response serve(Request request) {
        return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, null, 0);
    }

    public static class Request {
        private final IHTTPSession session;

        Request(IHTTPSession session) {
            this.session = session;
        }

        public Map<String, List<String>> getParameters() {
            return session.getParameters();
        }

        public String getUri() {
            return session.getUri();
        }
    }

    /**
     * NanoHTTPD's response, with a constructor open to subclasses in other packages.
     */
    public static class Response extends NanoHTTPD.Response {

        public Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }
    }
}
