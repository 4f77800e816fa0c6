/*
 * Blocking HTTP helpers for raw byte download, text GET/POST and multipart upload. sendReq and
 * uploadFile each build a fresh DefaultHttpClient with timeouts and add OCNPlatform and VERSION
 * headers. VERSION is the app versionName when a Context is given, otherwise empty. On status 200
 * they return the UTF-8 body joined by newlines with the final one removed, and they shut the
 * client down afterwards. They share mCookies, which sendReq both reads and fills, and uploadFile
 * only reads. Most failures print and become null, though uploadFile returns marker strings for
 * timeouts and memory errors.
 */
package cn.o.android.io;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkManager {
    private static HashMap<String, CookieStore> mCookies = new HashMap<String, CookieStore>();

    /**
     * Reads the whole body into memory in 1 KB chunks; the input stream is closed on failure too.
     */
    public static byte[] loadData(final String url) throws IOException
    {
        URL webURL = new URL(url);

        // For http URLs getContent yields an InputStream, which is read until read returns -1.
        InputStream inputStream = (InputStream)webURL.getContent();

        BufferedInputStream bis = new BufferedInputStream(inputStream);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int n = 0;

        byte[] data = new byte[1024];

        try {
            while((n = bis.read(data)) != -1)
                baos.write(data, 0, n);
        } finally {
            bis.close();
        }

        baos.flush();

        baos.close();

        return baos.toByteArray();
    }

    /**
     * Returns null for a null URL, a non-200 status, an IOException, or when OutOfMemoryError or
     * any other exception is caught. OutOfMemoryError also triggers System.gc first.
     */
    public static String sendReq(String strReq, boolean isPost, List<NameValuePair> lNameValuePair, Context context) throws OutOfMemoryError {
        if (strReq == null) {
            return null;
        }

        HttpParams params = new BasicHttpParams();
        // 60 s read timeout and 20 s connect timeout
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        // Only spaces and newlines are percent-encoded. Every other character is passed to
        // HttpGet/HttpPost unchanged.
        strReq = strReq.replace(" ", "%20").replace("\n", "%0a");
        try {
            // host part after the "http://" prefix
            String domain = strReq.substring(7, strReq.indexOf("/", 7));
            if (mCookies.containsKey(domain)) {
                httpClient.setCookieStore(mCookies.get(domain));
            }

            HttpResponse response = null;

            String version = "";

            if (context != null) {
                try {
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (isPost) {
                HttpPost httpPost = new HttpPost(strReq);
                if (lNameValuePair != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(lNameValuePair, "UTF-8"));
                }
                httpPost.addHeader("OCNPlatform", "androidMap");
                httpPost.addHeader("VERSION", version);
                response = httpClient.execute(httpPost);
            }
            else {
                HttpGet httpGet = new HttpGet(strReq);
                httpGet.addHeader("OCNPlatform", "androidMap");
                httpGet.addHeader("VERSION", version);
                response = httpClient.execute(httpGet);
            }
            // Any status other than 200 returns null without reading the body.
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                CookieStore cookieStore = httpClient.getCookieStore();
                List<Cookie> cookies = cookieStore.getCookies();
                // The store is saved only when it holds cookies, so later requests to this host
                // send them again.
                if (cookies.size() > 0) mCookies.put(domain, cookieStore);
                InputStream istream = response.getEntity().getContent();
                StringBuilder str = new StringBuilder();
                // readLine drops "\n" or "\r\n", and each line is re-appended with "\n", so CRLF
                // bodies come back with LF.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        istream, "UTF-8"), 512 * 1024);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    str.append(line + "\n");
                }
                String res = str.toString();
                // Removes the one newline appended after the last line. "a\nb" comes back
                // unchanged, but "a\n" comes back as "a".
                if (res.endsWith("\n")) {
                    res = res.substring(0, res.length() - "\n".length());
                }
                return res;
            }
            return null;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        // 连接不上网络
        catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 每次请求的客户端用完即关闭，释放连接
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * 用于文件上传接口
     */
    public static String uploadFile(String strReq, boolean isPost,
                                    List<NameValuePair> lNameValuePair, List<NameValuePair> lFile, Context context)
            throws OutOfMemoryError {
        // Works like sendReq but with a 300 s read timeout and a multipart body. The domain is
        // taken outside the try, and cookies are never saved after a reply.
        if (strReq == null) {
            return null;
        }
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 300000);
        HttpConnectionParams.setConnectionTimeout(params,
                20000);
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        strReq = strReq.replace(" ", "%20").replace("\n", "%0a");
        String domain = strReq.substring(7, strReq.indexOf("/", 7));
        if (mCookies.containsKey(domain)) {
            httpClient.setCookieStore(mCookies.get(domain));
        }
        String version = "";
        if (context != null) {
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        try {
            HttpResponse response = null;
            if (isPost) {
                HttpPost httpPost = new HttpPost(strReq);
                // Files are added before text fields. Each lFile pair is a field name and a local
                // file path.
                MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); // 文件传输

                if (lFile != null) {
                    for (int i = 0; i < lFile.size(); i++) {
                        mpEntity.addPart(lFile.get(i).getName(), new FileBody(new File(lFile.get(i).getValue()))); // 添加文件参数
                    }
                }
                if (lNameValuePair != null) {
                    for (int i = 0; i < lNameValuePair.size(); i++) {
                        // Text fields are sent as UTF-8 string parts.
                        mpEntity.addPart(lNameValuePair.get(i).getName(), new StringBody(lNameValuePair.get(i).getValue(), Charset.forName("UTF-8"))); // 添加参数
                    }
                }
                httpPost.setEntity(mpEntity);
                httpPost.addHeader("OCNPlatform", "androidMap");
                httpPost.addHeader("VERSION", version);
                response = httpClient.execute(httpPost);
            }
            else {
                // A GET sends neither files nor fields.
                HttpGet httpGet = new HttpGet(strReq);
                httpGet.addHeader("OCNPlatform", "androidMap");
                httpGet.addHeader("VERSION", version);
                response = httpClient.execute(httpGet);
            }
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                InputStream istream = response.getEntity().getContent();

                StringBuilder str = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(istream, "UTF-8"), 512 * 1024);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    str.append(line + "\n");
                }
                String res = str.toString();
                if (res.endsWith("\n")) {
                    res = res.substring(0, res.length()
                            - "\n".length());
                }
                return res;
            }
            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            return "socketTimeoutError";
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            return "OutOfMemoryError";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }
}
