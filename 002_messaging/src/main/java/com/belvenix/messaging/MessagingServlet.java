/*
 * Serves messaging requests over GET or POST: it picks a response content type from the
 * eventStream parameter and the servlet's encoding setting, then passes a request context to a
 * MessagingConnectionHandler and runs its process call.
 */
package com.belvenix.messaging;

import com.belvenix.servlet.BaseServlet;
import com.belvenix.servlet.RequestContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessagingServlet extends BaseServlet {

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // HTML mode vs HTML5 Server-Sent Events
        boolean eventStream = "true".equals(request.getParameter("eventStream"));

        // when set, the handler disconnects right after connecting
        boolean disconnectUponConnect = "true".equals(request.getParameter("disconnectUponConnect"));

        // A missing "encoding" init parameter defaults to UTF-8, while "none" in any case leaves
        // the request encoding unset and omits the charset.
        String encoding = getServletConfig().getInitParameter("encoding");
        if (encoding == null) encoding = "UTF-8";

        String contentType = eventStream ? "text/event-stream" : "text/html";
        // Event streams always use UTF-8 whatever is configured, so an encoding of ISO-8859-1
        // still gives "text/event-stream;charset=UTF-8".
        if (eventStream) {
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
            RequestContext context = RequestContext.instance(this,
                                                             request,
                                                             response);
            // The context gets the same string sent in the response header.
            context.setContentType(contentType);

            MessagingConnectionHandler handler = new MessagingConnectionHandler(context);
            handler.eventStream = eventStream;
            handler.disconnectUponConnect = disconnectUponConnect;
            handler.process();

        } catch (Exception e) {
            // Failures are logged and not rethrown.
            log.error("MessagingServlet top-level exception", e);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

}
