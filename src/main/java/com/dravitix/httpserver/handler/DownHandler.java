/*
 * Serves the file named by the "filepath" request parameter, but only if it exists under one of
 * the roots in AppState.storagePaths. A missing or empty path, or a file outside every root, gets
 * a 400 text reply. With loadtype=down the file goes out as an attachment. Otherwise the handler
 * answers a Range request with a 206 response whose bounds come from getPartialResponse, and adds
 * date, ETag and type headers. The body streams from an open FileInputStream that is first skipped
 * forward to the range start.
 */
package com.dravitix.httpserver.handler;

import com.app.share.AppState;
import com.app.share.DateUtil;
import com.yanzhenjie.andserver.RequestHandler;
import com.yanzhenjie.andserver.RequestMethod;
import com.yanzhenjie.andserver.annotation.RequestMapping;
import com.yanzhenjie.andserver.util.FileUtils;
import com.yanzhenjie.andserver.util.HttpRequestParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.httpcore.Header;
import org.apache.httpcore.HttpRequest;
import org.apache.httpcore.HttpResponse;
import org.apache.httpcore.entity.ContentType;
import org.apache.httpcore.entity.InputStreamEntity;
import org.apache.httpcore.entity.StringEntity;
import org.apache.httpcore.protocol.HttpContext;

public class DownHandler implements RequestHandler {

    @Override
    @RequestMapping(method = {RequestMethod.POST,RequestMethod.GET})
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
        boolean err =false;
        File file=null;
        Map<String,String> params = HttpRequestParser.parseParams(request);
        if(!params.containsKey("filepath")){
            err = true;
        }else{//加载文件
            String filepath=params.get("filepath");
            if(filepath==null) filepath="";
            if(filepath.equals("")){
                err = true;
            }else{
                file = new File(filepath);
                //只提供检测到的存储目录下的文件
                boolean inside = false;
                // Canonical paths resolve ".." and symbolic links before the prefix check.
                // Appending the separator means a root "/a" does not match "/ab/x", and the root
                // directory itself never counts as inside.
                String canonical = file.getCanonicalPath();
                for (String root : AppState.storagePaths)
                    if (root != null && canonical.startsWith(new File(root).getCanonicalPath() + File.separator)) inside = true;
                if (!file.exists() || !inside) err =true;
            }
        }

        if(err){
            StringEntity stringEntity = new StringEntity("加载错误",  "utf-8");
            response.setStatusCode(400);
            response.setEntity(stringEntity);
            return;
        }

        // Formats HTTP dates in GMT with the US locale, so day and month names are always English.
        SimpleDateFormat format = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(file.lastModified());

        String loadType = params.get("loadtype");
        String mimeType = FileUtils.getMimeType(file.getAbsolutePath());
        InputStream fileInput = new FileInputStream(file);
        int statusCode = 200;
        // A length of -1 tells the entity that its size is unknown, so the whole stream is sent.
        // In a range reply it is set to the range length, which caps the bytes read after the
        // skip.
        long entityLen = -1;
        if(loadType!=null && loadType.equals("down")){
            response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
        }else{
            Header[] ranges = request.getHeaders("Range");
            Header[] etags = request.getHeaders("ETag");
            // Echoes the request's ETag header if one is present, and otherwise uses the current
            // timestamp from DateUtil.
            String etag = DateUtil.currentTimestamp();
            if(etags!=null && etags.length > 0){
                etag = etags[0].getValue();
            }
            long fileLen =0;
            if(ranges != null && ranges.length > 0){
                String range = ranges[0].getValue();
                // The result is {start, end, byte count}, with inclusive bounds.
                long[] rarray = getPartialResponse(range,file.length());
                fileLen = rarray[2];
                // Advancing the stream to the range start makes the entity's first byte the
                // requested one.
                fileInput.skip(rarray[0]);
                response.addHeader("Content-Range", "bytes "+rarray[0]+"-"+rarray[1]+"/"+file.length());
                //分段请求：只发送所请求的范围
                statusCode = 206;
                entityLen = fileLen;
            }else{
                fileLen = file.length();
            }
            response.addHeader("Last-Modified", format.format(cal.getTime()));
            response.addHeader("Accept-Ranges", "bytes");
            response.setHeader("ContentLength", Long.toString(fileLen));
            response.addHeader("ETag", etag);
            response.addHeader("Date", format.format(new Date()));
            response.addHeader("Content-Type", mimeType);
            response.addHeader("Accept-Encoding", "identity");
        }
        InputStreamEntity fileEntity = new InputStreamEntity(fileInput, entityLen, ContentType.create(mimeType, Charset.defaultCharset()));
        response.setStatusCode(statusCode);
        response.setEntity(fileEntity);
    }

    /**
     * Parses a Range header such as "bytes=100-199" for a 1000-byte file into {100, 199, 100}.
     * "bytes=500-" leaves the end at size-1, giving {500, 999, 500}. A start past the last byte is
     * reset to 0, so "bytes=2000-" gives {0, 999, 1000}. An end past the last byte is clamped to
     * size-1. A header without "bytes=" returns {0, 0, 0}.
     */
    private long[] getPartialResponse(String range,long size){
        long[] rarray  = new long[3];
        if(range == null || range.equals("") || !range.contains("bytes=")){
            //无效的范围，返回全零数组

        }else{
            range= range.trim();
            String start =null;
            String end=null;
            int s = range.indexOf("bytes=");
            String rangeStr = range.trim().substring(s+6);
            // split drops the trailing empty string, so "500-" yields one element; this is why
            // rs.length is checked before reading an end.
            String[] rs = rangeStr.split("-");
            start = rs[0];
            long rstart = Long.parseLong(start);
            if(rstart>size-1){
                rstart=0;
            }
            long rend=size-1;

            if(rs.length > 1 && rs[1] != null){
                end = rs[1];
                rend = Long.parseLong(end);
            }

            if(rend > size-1){
                rend = size-1;
            }
            rarray[0] = rstart;
            rarray[1] = rend;
            // When start is after end, the count stays 0.
            if(rstart<=rend)
                rarray[2]=rend - rstart + 1;
        }

        return rarray;
    }

}
