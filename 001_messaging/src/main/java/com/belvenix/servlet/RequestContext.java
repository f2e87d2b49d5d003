/*
 * Bundles a request and its response with the shared JSTranslater, so the code serving a request
 * reaches all three through one object. instance fills the fields, and the other methods act on
 * the response.
 */
package com.belvenix.servlet;

import com.belvenix.js.JSTranslater;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request's state, handed from a servlet to the code serving it.
 */
public class RequestContext {

    public HttpServletRequest request;
    public HttpServletResponse response;
    public JSTranslater jsTrans = JSTranslater.instance();

    /**
     * The servlet argument is not kept; only request and response are stored.
     */
    public static RequestContext instance(HttpServlet servlet, HttpServletRequest request,
            HttpServletResponse response) {
        RequestContext context = new RequestContext();
        context.request = request;
        context.response = response;
        return context;
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    public Writer out() throws IOException {
        return response.getWriter();
    }

    /**
     * Static, so it works on a response without a context; an Expires date of 0 marks the response
     * as already expired.
     */
    public static void setNoCacheHeaders(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }
}
