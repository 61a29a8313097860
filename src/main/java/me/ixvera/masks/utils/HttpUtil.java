/*
 * Sends form-encoded requests to the app's API servers and reads each reply as text. It also
 * resumes file downloads from the local file length and uploads files as multipart forms. Every
 * request uses the client from HttpClientManager.getHttpClient(). post tries each entry of
 * BaseApplication.IP_API in turn and returns the first reply it can read; get and uploadFile send
 * a single request each.
 */
package me.ixvera.masks.utils;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Globals;
import me.ixvera.masks.utils.net.HttpClientManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HTTP请求帮助类 包含请求URL的方法，get or post等，和文件下载带进度更新的方法
 * 
 * @see post HTTP POST 请求
 * @see get HTTP GET请求
 * @see doBreakpointResumeDownload
 * 
 */
public class HttpUtil {

    private static final Logger log = LogHelper.getLogger(HttpUtil.class);
    private static final String TAG = "HttpUtil";
    private static final String wsapp = "/api/";
    /**
     * Host used by getApiURL and therefore by uploadFile. post does not read it and tries every
     * entry of BaseApplication.IP_API instead.
     */
    public static String ip_api = BaseApplication.IP_API[0];
    private static int ipnode = 0; // 默认用index=0的IP
    /** 本地网络连接就绪 */
    public static final int OK = 0,
            /** 网络错误 */
            NET_ERROR = 2;

    static {
        // Build.VERSION.SDK is the API level as a string. Only on levels below FROYO is the
        // process-wide http.keepAlive property turned off.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static String getApiURL(String api) {
        return "https://" + ip_api + wsapp + api;
    }

    /**
     * 向服务器发起请求
     * 
     * @param xurl 请求的URL或者相对api地址
     * @param param HTTP请求参数 如key=value&key2=value2
     */
    public static String post(String xurl, String param) throws IOException {
        // Same as the three-argument post, with the token added whenever one is set and the URL
        // does not contain "notlogin".
        return post(xurl, param, true);
    }

    /**
     * 向服务器发起请求，依次尝试各个服务器IP
     * 
     * @param xurl 请求的URL或者相对api地址
     * @param param HTTP请求参数 如key=value&key2=value2
     * @param withToken 是否包含Token
     */
    public static String post(String xurl, String param, boolean withToken) throws IOException {
        // When NetUtil reports no network, the call fails before any server is contacted.
        if (!NetUtil.networkCheck()) {
            throw new IOException("网络不可用:");
        }
        for (String ip : BaseApplication.IP_API) {

            // The body is rebuilt from param on each pass, so a retry against the next IP never
            // carries a second token or appid. With param "a=1", token "t" and a relative URL, the
            // body becomes "a=1&token=t&appid=" followed by APP_ID.
            String body = param;
            // 未登录不加token参数
            if (xurl.indexOf("notlogin") < 0 && Globals.token != null && withToken) {
                if (body != null && body.length() > 0) {
                    body += "&token=" + Globals.token;
                } else {
                    body = "token=" + Globals.token;
                }
            }
            // This step always leaves body non-null, which the space removal and length check
            // below rely on. An appid already present in param is kept, and no second one is
            // added.
            if (body == null || body.indexOf("appid") < 0) {
                if (body != null && body.length() > 0) {
                    body += "&appid=" + BaseApplication.APP_ID;
                } else {
                    body = "appid=" + BaseApplication.APP_ID;
                }
            }
            body = body.replace(" ", ""); // 清除空格
            String url;
            // Only relative paths are joined with the current IP. An absolute URL is sent
            // unchanged on every pass, so the loop repeats the same request.
            if (!xurl.startsWith("http")) {
                url = "https://" + ip + wsapp + xurl;
            } else {
                url = xurl;
            }
            InputStream inputStream = null;
            try {
                HttpClient client = HttpClientManager.getHttpClient();
                HttpPost post = new HttpPost(url);
                post.setHeader("Accept-Encoding", "gzip"); // 定义获取的数据是gzip压缩的
                if (body.length() > 0) {
                    StringEntity se = new StringEntity(body);
                    se.setContentType("application/x-www-form-urlencoded");
                    post.setEntity(se);
                }
                HttpResponse response = client.execute(post);
                Header ce = response.getFirstHeader("Content-Encoding");// 查看数据是否被压缩的头信息
                // 判断压缩方式是否是gzip的方式
                if (ce != null && ce.getValue().equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(response.getEntity().getContent());
                } else {
                    inputStream = response.getEntity().getContent();
                }
                String res = IOUtil.readInputStreams(inputStream);
                log.info("http post:" + url + "?" + param + "==>\n" + res);
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                log.error("请求出错了: " + url + "?" + param, e);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        // Reached only after every IP has failed. The caller gets one IOException without the
        // underlying causes.
        throw new IOException("网络不可用:");
    }

    /**
     * Sends one request to the given absolute URL with the same gzip handling as post, but with no
     * token, no appid and no fallback server. Any failure is logged and then turned into an
     * IOException.
     */
    public static final String get(String url) throws IOException {
        if (!NetUtil.networkCheck()) {
            throw new IOException("网络不可用");
        }
        InputStream inputStream = null;
        try {
            HttpClient client = HttpClientManager.getHttpClient();
            final HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Accept-Encoding", "gzip"); // 定义获取的数据是gzip压缩的
            HttpResponse response = client.execute(httpGet);
            Header ce = response.getFirstHeader("Content-Encoding");// 查看数据是否被压缩的头信息
            // 判断压缩方式是否是gzip的方式
            if (ce != null && ce.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(response.getEntity().getContent());
            } else {
                inputStream = response.getEntity().getContent();
            }
            String res = IOUtil.readInputStreams(inputStream);
            Log.i(TAG, url + " ==> \n" + res);
            return res;
        } catch (Exception e) {
            Log.e(TAG, "HTTP请求出错 " + url, e);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        throw new IOException("网络不可用");
    }

    /**
     * 进度条接口定义 用于文件下载回调进度条显示进度
     */
    public interface ProgressUpdater {
        /**
         * 当前进度更新
         * 
         * @param percent 当前进度
         */
        void downloadProgressUpdate(int percent);
    }

    /**
     * 文件断点续传下载
     * 
     * @param url 下载文件url
     * @param tempFile 保存的文件路径
     * @param updater 进度更新回调
     * @return 状态码
     * @throws IOException
     */
    public static int doBreakpointResumeDownload(String url, File tempFile,
            ProgressUpdater updater) throws IOException {
        // 文件名以"长度_"开头且本地文件长度一致时视为已下载完成
        if (tempFile.exists()) {
            // Treats the part of the last path segment before the first "_" as the expected size.
            // For example, ".../20480_a.apk" with a 20480-byte local file returns OK without any
            // network use. A one-character or non-numeric prefix leaves lenx at -1, which no file
            // length equals.
            int idx = url.lastIndexOf("/");
            String x = url.substring(idx + 1);
            idx = x.indexOf("_");
            if (idx > 0) {
                x = x.substring(0, idx);
                long lenx = -1;
                if (x.length() > 1 && LangUtil.isNum(x)) {
                    lenx = Long.parseLong(x);
                }
                if (lenx == tempFile.length())
                    return OK;
            }
        }
        Log.v(TAG, "进行断点续传下载，地址：" + url + "|文件：" + tempFile.getAbsolutePath());
        if (!NetUtil.networkCheck()) {
            Log.v(TAG, "没有可用网络连接，下载失败！");
            return NET_ERROR;
        }
        HttpClient httpClient = HttpClientManager.getHttpClient();
        HttpGet httpGet = new HttpGet(url);
        RandomAccessFile oSavedFile = null;
        InputStream is = null;
        long breakPoint = 0L; // 默认从0开始
        // The existing file length is the resume point. A missing file starts from 0, giving the
        // header "bytes=0-".
        if (tempFile.exists() && tempFile.isFile()) {
            // 断点续传的实现，主要是 RANGE 的使用
            breakPoint = tempFile.length();
            Log.v(TAG, "从上次中断位置开始下载：" + tempFile.toString() + ",断点：" + breakPoint);
        }
        httpGet.addHeader("RANGE", "bytes=" + breakPoint + "-");// 设置下载的范围(长度)
        HttpResponse response;
        try {
            response = httpClient.execute(httpGet);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return NET_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return NET_ERROR;
        }
        int rcode = response.getStatusLine().getStatusCode();
        // Only 206 continues from the resume point. 200 means the server ignored the range, and
        // any other code returns NET_ERROR without touching the file.
        if (rcode != HttpStatus.SC_PARTIAL_CONTENT) {// 206--满足下载的客户端请求中已经包含了Range头域。服务器已经成功地完成了这个部分的GET请求
            Log.v(TAG,
                    "下载失败，返回码不是206[" + response.getStatusLine().getStatusCode() + "]");

            // The first body is closed and the same request is sent again. Writing then restarts
            // at offset 0 over the existing file contents, and an IOException from this second
            // request reaches the caller.
            if (rcode == HttpStatus.SC_OK) {// 不支持断点续传，开始全文下载
                breakPoint = 0L;
                response.getEntity().getContent().close();
                response = httpClient.execute(httpGet);
            } else {
                return NET_ERROR;
            }
        }
        HttpEntity entity = response.getEntity();
        // The total is the bytes already on disk plus the length the server reports. Resuming at
        // 500 with a Content-Length of 1500 gives 2000, and after 500 more bytes the updater
        // receives 50.
        long total = breakPoint + entity.getContentLength();
        is = entity.getContent();
        // Parent directories are created first so that createNewFile and the RandomAccessFile
        // below can open the file.
        if (!tempFile.exists()) {
            // 如果tempFile不存在，新建一个文件
            File parent = tempFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            tempFile.createNewFile();
        }
        int len;
        byte[] buffer = new byte[1024];
        oSavedFile = new RandomAccessFile(tempFile, "rw");
        oSavedFile.seek(breakPoint);
        try {
            int oldPercent = 0;
            while ((len = is.read(buffer)) != -1) {
                oSavedFile.write(buffer, 0, len);
                breakPoint += len;
                if (updater != null) {
                    int tmpPercent;
                    // The callback fires only when the integer percentage changes, not on every
                    // 1024-byte read.
                    if ((tmpPercent = (int) (breakPoint * 1.0f * 100 / total)) != oldPercent) {
                        oldPercent = tmpPercent;
                        updater.downloadProgressUpdate(oldPercent);
                    }
                }
            }
        } catch (IOException e) {
            // The bytes written before the failure stay in the file, so the next call resumes from
            // its new length.
            e.printStackTrace();
            Log.v(TAG, "下载失败，从流中读取字节时候异常,保存下载文件位置，等待下次下载");
            return NET_ERROR;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                oSavedFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return OK;
    }

    /**
     * 上传文件
     * 
     * @param uri 上传所在api地址
     * @param file 需要上传的文件
     * @return 上传返回的结果
     * @throws IOException 上传错误时候抛出异常
     */
    public static String uploadFile(String uri, File file) throws IOException {
        // Runs no network check and adds no token or appid. The form carries the file as "upfile"
        // and the device id as "deviceId", and it goes only to the ip_api server through
        // getApiURL.
        HttpClient httpclient = HttpClientManager.getHttpClient();
        MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
        FileBody fd = new FileBody(file);
        mpEntity.addPart("upfile", fd);
        mpEntity.addPart("deviceId", new StringBody(AppBaseUtil.getDeviceId()));
        String url = getApiURL(uri);
        HttpPost httppost = new HttpPost(url);
        log.info("上传文件:" + url + ";fileName=" + file.getName());
        httppost.setEntity(mpEntity);
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity resEntity = response.getEntity();
        // The reply is decoded as UTF-8, and consumeContent then releases whatever remains of the
        // entity.
        String result = EntityUtils.toString(resEntity, "utf-8");
        if (resEntity != null) {
            resEntity.consumeContent();
        }
        log.info("http upload file result:" + result);
        return result;
    }

}
