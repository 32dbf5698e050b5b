// Stand-in for AndServer 1.x's com.yanzhenjie.andserver.website.StorageWebsite: serves the files of
// a folder (GET/HEAD; a folder gives its index.html; anything else is 404).
package com.yanzhenjie.andserver.website;

import android.net.Uri;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class StorageWebsite implements Website {
    private final File mRoot;

    public StorageWebsite(String rootPath) {
        mRoot = new File(rootPath);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        String path = Uri.parse(request.getRequestLine().getUri()).getPath();
        File file = path == null ? mRoot : new File(mRoot, path);
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.getCanonicalPath().startsWith(mRoot.getCanonicalPath()) || !file.isFile()) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setEntity(new StringEntity("404 Not Found", ContentType.TEXT_PLAIN));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        response.setStatusCode(HttpStatus.SC_OK);
        response.setEntity(new FileEntity(file, ContentType.create(type != null ? type : "application/octet-stream")));
    }
}
