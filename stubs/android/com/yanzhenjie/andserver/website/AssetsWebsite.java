// Stand-in for AndServer 1.1's class com.yanzhenjie.andserver.website.AssetsWebsite, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.website;

import android.content.res.AssetManager;

import com.yanzhenjie.andserver.util.FileUtils;

import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.ContentType;
import org.apache.httpcore.entity.InputStreamEntity;
import org.apache.httpcore.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

/** 把 assets 下 rootPath 目录当网站：/a/b 对应 rootPath/a/b，目录（含 /）对应其中的 index.html */
public class AssetsWebsite implements WebSite {
    private final AssetManager assets;
    private final String rootPath;

    public AssetsWebsite(AssetManager assets, String rootPath) {
        this.assets = assets;
        this.rootPath = rootPath;
    }

    @Override
    public boolean intercept(HttpRequest request, HttpContext context) {
        return findAsset(request) != null;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        String name = findAsset(request);
        if (name == null) {
            response.setStatusCode(404);
            return;
        }
        InputStream in = assets.open(name);
        response.setStatusCode(200);
        response.setEntity(new InputStreamEntity(in, ContentType.create(FileUtils.getMimeType(name), null)));
    }

    // 找到请求对应的资源名，找不到为 null
    private String findAsset(HttpRequest request) {
        try {
            String path = request.getRequestLine().getUri();
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            path = URLDecoder.decode(path, "UTF-8");
            while (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.contains("..")) return null;
            String base = path.isEmpty() ? rootPath : rootPath + "/" + path;
            if (exists(base)) return base;
            if (exists(base + "/index.html")) return base + "/index.html";
        } catch (Exception e) {
        }
        return null;
    }

    private boolean exists(String name) {
        try {
            assets.open(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
