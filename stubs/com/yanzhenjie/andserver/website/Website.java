// Stand-in for AndServer 1.x's com.yanzhenjie.andserver.website.Website: the handler of every path
// no registered handler takes.
package com.yanzhenjie.andserver.website;

import com.yanzhenjie.andserver.RequestHandler;

public interface Website extends RequestHandler {
}
