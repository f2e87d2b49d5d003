/*
 * Serves realtime-messaging connections over HTTP. It reads the eventStream and
 * disconnectUponConnect flags from the request, sets the response content type and charset, wraps
 * the request in a RequestContext and hands it to a MessagingConnectionHandler, whose process()
 * call does the rest. GET requests take the same path as POST.
 */
package com.belvenix.messaging;

import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.RequestContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessagingServlet extends BaseServlet {
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only the exact string "true" turns a flag on; a missing or different value leaves it
        // false.
        boolean eventStream = "true".equals(request.getParameter("eventStream"));
        boolean disconnectUponConnect = "true".equals(request.getParameter("disconnectUponConnect"));

        // prevent compression
        request.setAttribute("isc_dontCompress", "RealtimeMessaging responses cannot be compressed");

        // The servlet init parameter can override the charset, and UTF-8 is used when it is
        // absent.
        String encoding = getServletConfig().getInitParameter("encoding");
        if (encoding == null) {
            encoding = "UTF-8";
        }

        String contentType = eventStream ? "text/event-stream" : "text/html";

        // For event streams the configured encoding is ignored and the type becomes
        // "text/event-stream;charset=UTF-8". For other requests, encoding "ISO-8859-1" gives
        // "text/html;charset=ISO-8859-1". "none", in any case, gives a bare "text/html" and leaves
        // the request encoding as it was.
        if (eventStream) {   // EventStream uses encoding UTF-8 regardless
            contentType += ";charset=UTF-8";
            response.setContentType(contentType);
        } else if (!"none".equalsIgnoreCase(encoding)) {
            request.setCharacterEncoding(encoding);
            contentType += ";charset=" + encoding;
            response.setContentType(contentType);
        } else {
            response.setContentType(contentType);
        }

        try {
            RequestContext context = RequestContext.instance(this, request, response);
            context.setContentType(contentType);

            MessagingConnectionHandler handler = new MessagingConnectionHandler(context);
            // The constructor takes only the context, so the flags are assigned as fields before
            // process() runs.
            handler.eventStream = eventStream;
            handler.disconnectUponConnect = disconnectUponConnect;

            handler.process();
        } catch (Throwable e) {
            handleError(response, e);
        }
    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }
}
