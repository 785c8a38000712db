/*
 * Sends form-encoded POST requests with Apache HttpClient and reads the body back as a string.
 * post builds the request with createPost, executes it on a fresh client and passes the result to
 * response. It reduces every failure or non-200 status to an empty string.
 */
package xyz.alvotia.vorona.utils;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    public static HttpPost createPost(String url, ContentValues values)
            throws UnsupportedEncodingException {
        HttpPost httppost = new HttpPost(url);
        httppost.setHeader("Cache-Control", "no-cache");
        // Each value is sent as its toString(), so a null value throws NullPointerException here.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(values.size());
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            nameValuePairs.add(
                    new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
        }
        // The body is application/x-www-form-urlencoded in the library's default charset; an
        // UnsupportedEncodingException goes to the caller.
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        return httppost;
    }

    public static String response(HttpResponse response) {
        String responseText = "";
        // Only status 200 counts: any other code, a missing entity or a read failure gives "".
        if (response.getStatusLine().getStatusCode() == 200) {
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                try {
                    responseText = EntityUtils.toString(responseEntity);
                } catch (Throwable e) {
                }
            }
        }
        return responseText;
    }

    /**
     * Blocks until the response arrives, so it must not run on Android's main thread. Any failure
     * yields "". A new client is created for every call and shut down, closing its connection,
     * before it returns.
     */
    public static String post(String url, ContentValues values) {
        String responseText = "";
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpPost httppost = createPost(url, values);
            HttpResponse response = httpclient.execute(httppost);
            // The body is read into a String here, before the finally block shuts the connection
            // manager down; reading after shutdown would lose the stream.
            responseText = response(response);
        } catch (Exception e) {
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return responseText;
    }

    private HttpUtils() {
    }

}
