/*
 * Submits a feedback post to a forum endpoint by HTTP POST and turns the outcome into an integer
 * code. The single static method builds URL-encoded form fields and sends them with a fresh client
 * on each call, using five-second connect and read timeouts. It then reads the status and body,
 * and shuts the client's connection manager down before returning or throwing. The endpoint comes
 * from the advise.url system property when that is set.
 */
package com.lenovo.discuz.advise;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class DiscuzAdvisetoGo {
    /**
     * Read once at class initialization, so setting the property afterwards has no effect.
     */
    public static final String URL_PATH = System.getProperty("advise.url", "http://advise.example/fankui.php");
    private static final String TAG = "DiscuzAdvisetoGo";
    /**
     * Appended after every message body; being non-final, it can be reassigned, and later posts
     * use the new value.
     */
    public static String ATTACH = "\r\n\r\n【来自客户端】";
    
    /**
     * -1    发帖失败（ 原因未知 ，请联系论坛管理员）
     * 0     发帖成功
     * 1      帖子包含需要审核的内容，请等待管理员审核。
     * 10      URL PATH  请求失败（404）
     * 11      服务器内部错误（500）
     * 12-16   网络异常，具体信息请察看Log
    */
    public static int postAdvise(int type_id, String advise_title, String advise_content){
        // Stays -1 whenever no branch assigns it: a 200 with no entity, any status other than 200,
        // 404 or 500, or an encoding failure.
        int result = -1;
        //前期准备request和nameValuepairs
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(URL_PATH);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Milliseconds truncated to whole seconds, e.g. 12345678 ms gives 12345.
        long posttime = (new Date()).getTime()/1000;
        //请求服务器所需的必备条件
        nameValuePairs.add(new BasicNameValuePair("tid", type_id+""));
        nameValuePairs.add(new BasicNameValuePair("subject", advise_title));
        nameValuePairs.add(new BasicNameValuePair("message", advise_content + ATTACH));
        nameValuePairs.add(new BasicNameValuePair("dateline", posttime+""));
        //调试信息输出
        Log.i(TAG,"---by dev--->"+"typeid="+type_id+" subject="+advise_title+" message="+advise_content+" posttime="+posttime);

        // Catch clauses run most specific first: both timeout types extend InterruptedIOException,
        // and all of these extend IOException, so reordering would make clauses unreachable.
        // Failures while reading the body with EntityUtils also land in these clauses.
        try {
            //设置参数
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            httpclient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 5000);
            //请求服务器
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
            // Synchronous: blocks the caller until a response arrives or one of the timeouts
            // fires.
            HttpResponse response = httpclient.execute(httppost);

            //试图解析返回的状态码和字符串
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == HttpStatus.SC_OK){//200
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                  String resultString = EntityUtils.toString(entity);
                  // Only an exact body of "0" or "1" maps to those codes; "0\n" or " 0" fall
                  // through to -1.
                  if(resultString.equals("0"))//0表示发帖成功
                      result = 0;
                  else if(resultString.equals("1"))
                        result = 1;
                  else result=-1;//未知原因
             }
              }else if(statusCode == HttpStatus.SC_NOT_FOUND){//404
                  result = 10;
              }
              else if(statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR){//500
                  result = 11;
              }
                
            //捕捉其他网络异常
            } catch (UnsupportedEncodingException e) {
                // Leaves result at -1, so an encoding failure looks the same as an unrecognized
                // server reply.
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = 12;
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                result = 13;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                result = 14;
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                result = 15;
            } catch (IOException e) {
                e.printStackTrace();
                result = 16;
            } finally {
                // Closes this call's connection and socket, read to the end or not.
                httpclient.getConnectionManager().shutdown();
            }
        // Reached only after the finally block has shut the client down; unchecked exceptions skip
        // this return but still pass through that shutdown.
        return result;
    }

}
