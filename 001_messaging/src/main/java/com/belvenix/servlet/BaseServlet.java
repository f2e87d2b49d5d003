package com.belvenix.servlet;

import com.belvenix.log.Logger;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class BaseServlet extends HttpServlet {

    protected Logger log = new Logger(getClass().getName());

    /**
     * Logs the error and, while the response is not yet committed, answers status 500 with the
     * error's message, which the caller has already escaped.
     */
    public void handleError(HttpServletResponse response, Throwable t) throws IOException {
        log.error("Error handling request", t);
        // Once the response is committed the status can no longer change, so only the log records
        // the error.
        if (response.isCommitted()) return;
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // The message is written unchanged, so it must already be escaped. A null message is
        // written as "null".
        response.getWriter().write(String.valueOf(t.getMessage()));
    }
}
