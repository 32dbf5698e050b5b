// Stand-in for AndServer 1.x's com.yanzhenjie.andserver.RequestHandler: handles the requests of a
// registered path (Apache HttpCore types, as AndServer 1.x).
package com.yanzhenjie.andserver;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

public interface RequestHandler {
    void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException;
}
