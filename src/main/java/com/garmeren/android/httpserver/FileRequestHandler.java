package com.garmeren.android.httpserver;

import com.garmeren.android.utils.CLog;
import com.yanzhenjie.andserver.RequestHandler;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

/**
 * Serves the videos this phone shares (the CCDN node) from its web folder: a request for
 * /flash/<folder>/<chat id>.<ext> gets <web>/<folder>/<chat id>.<ext> (where VideoDownloader
 * saves it; "/flash" is only the handler's mount point), or, when the phone doesn't have it yet, a 404
 * while the callback is asked to download that chat (its id).
 */
public class FileRequestHandler implements RequestHandler {
    private static final String TAG = "FileRequestHandler";
    private static final String MOUNT = "/flash";

    public interface NeedDownloadCallback {
        void needDownLoad(String uri);
    }

    private final File root;
    private final NeedDownloadCallback callback;

    public FileRequestHandler(String rootPath, NeedDownloadCallback callback) {
        this.root = new File(rootPath);
        this.callback = callback;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        // Decoding comes first, so an encoded "%3F" also cuts the path and "+" turns into a space.
        String path = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // "/flash/v/12.m3u8" becomes "/v/12.m3u8", looked up as <web>/v/12.m3u8.
        if (path.startsWith(MOUNT)) {
            path = path.substring(MOUNT.length());
        }
        File file = new File(root, path);
        // Nothing outside the web folder is served.
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            response.setStatusCode(403);
            return;
        }
        if (file.isFile()) {
            response.setStatusCode(200);
            response.setEntity(new FileEntity(file, contentType(file.getName())));
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "12.m3u8" gives "12"; a name with no dot, or one starting with its only dot, is passed
        // whole.
        String id = dot > 0 ? name.substring(0, dot) : name;
        CLog.i(TAG, "not here yet: " + path);
        if (callback != null) {
            // The download is only asked for; this request still gets 404, and a later one can
            // find the file.
            callback.needDownLoad(id);
        }
        response.setStatusCode(404);
        response.setEntity(new StringEntity("not found"));
    }

    /**
     * Chosen by extension only; anything else is sent as plain bytes.
     */
    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
