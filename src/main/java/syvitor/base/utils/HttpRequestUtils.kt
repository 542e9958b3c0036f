/*
 * Sends GET and POST requests with HttpURLConnection for an activity. Each outcome goes to a
 * success callback with the body text or a failed callback with a status code and message. Both
 * public methods first check connectivity, then build and configure the connection on the caller's
 * thread. They then launch in the activity's lifecycleScope and do the network work inside
 * Dispatchers.IO. A missing network is reported as 400 and thrown exceptions as 401, so these
 * codes are not always real HTTP statuses.
 */
package syvitor.base.utils

import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *@Description **请求接口 ===> ，无网络不请求
 **/
class HttpRequestUtils {
    companion object{
        /**
         * Prefixes every log line of both requests so their output can be filtered together.
         */
        private const val tag = "=== HttpRequestUtils ==="
        //GET 请求，无网络时直接回调 400
        //params = "ActivityId=1&GoodsId=2"
        fun getHttp( activity: AppCompatActivity, url: String, params: String, header: String, success: (data: String) -> Unit, failed: (statusCode: Int, msg: String) -> Unit , timeOut: Int = 3000){
            LogUtils.d("$tag getHttp ===> mUrl:${url},params:${params}")
            // With no active network, failed runs at once with 400 on the caller's thread and no
            // connection is opened.
            if(!isNetworkConnected(activity)){
                failed(400, "网络连接错误")
            }else{
                try {
                    var urlStr = url
                    if(params.isNotBlank()){
                        urlStr = "${url}?${params}"
                    }
                    LogUtils.d("$tag getHttp ===> urlStr:${urlStr}")
                    // openConnection does not send anything yet; the request goes out only when
                    // responseCode is read inside the IO block, so setting properties here on the
                    // calling thread comes first.
                    val conn = URL(urlStr).openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = timeOut
                    conn.readTimeout = timeOut
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Accept", "application/json")
                    // A non-empty header is sent as a Bearer token; an empty one sends no
                    // Authorization header at all.
                    if(header.isNotEmpty() || !TextUtils.isEmpty(header)){
                        conn.setRequestProperty("Authorization", "Bearer ${header}")
                    }

                    activity.lifecycleScope.launch{
                        try {
                            withContext(Dispatchers.IO) {
                                // Reading responseCode sends the request and waits up to the
                                // timeout for the reply; a timeout or connection error is thrown
                                // and reported by the catch below as 401.
                                var code = conn.responseCode
                                val sb = StringBuffer()
                                if (code == 200) {
                                    // 收取服务器返回值
                                    val inputStream = conn.inputStream
                                    val inputStreamReader = InputStreamReader(inputStream, "utf-8")
                                    // use closes the reader, and with it the stream, once the body
                                    // is read; lines are appended without separators, so a body
                                    // 'a\nb' reaches success as 'ab'.
                                    BufferedReader(inputStreamReader).use { reader ->
                                        var line = reader.readLine()
                                        while (line != null) {
                                            sb.append(line)
                                            line = reader.readLine()
                                        }
                                    }
                                    // Both callbacks in this method run inside the IO context,
                                    // whereas postHttp calls them after leaving it.
                                    success(sb.toString())
                                } else {
                                    // Any status other than 200, including other 2xx codes, goes
                                    // to failed with the real code and a fixed message; the
                                    // response body is not read.
                                    failed(code,"请求服务器失败(服务器地址、参数、Authorization是否正确)")
                                }
                            }
                        }catch (e: Exception) {
                            failed(401, e.toString())
                        }
                    }
                }catch (e: Exception) {
                    // Catches errors thrown while building the URL or opening and configuring the
                    // connection, before any coroutine starts.
                    failed(401, e.toString())
                }
            }
        }


        //post请求，返回主线程一条提示信息
        // url = "http://xxx/post/"
        // params = "{\"t_id\": 6,\"t_sign\": \"<sign>\",\"t_code\": \"<code>\",\"t_auth_sign\": \"<auth_sign>\"}"
        // header = Token 字段
        fun postHttp( activity: AppCompatActivity, url: String, params: String, header: String, success: (data: String) -> Unit, failed: (statusCode: Int, msg: String) -> Unit , timeOut: Int = 3000){
            LogUtils.d("$tag postHttp ===> url:${url},params:${params}")
            if(!isNetworkConnected(activity)){
                failed(400, "网络连接错误")
            }else {
                // Declared outside the coroutine so the finally block below can close whatever was
                // opened, whichever step failed.
                var outStream: OutputStream? = null
                var inputStream: InputStream? = null
                var inputStreamReader: InputStreamReader? = null
                var bufferedReader: BufferedReader? = null
                var conn: HttpURLConnection? = null
                try {
                    val mURL = URL(url)
                    conn = mURL.openConnection() as HttpURLConnection
                    conn.doOutput = true //post请求需要设定，如果为true表示HttpURLConnection可写（使用输出流。即可以向服务器发送数据）
                    conn.doInput = true  //post请求需要设定，如果为true表示HttpURLConnection可读（使用输入流。即可以收取服务器返回的数据）
                    conn.useCaches = false
                    conn.requestMethod = "POST" //使用 post 请求
                    conn.connectTimeout = timeOut
                    conn.readTimeout = timeOut
                    conn.setRequestProperty("Connection","Keep-Alive")// 维持长连接
                    conn.setRequestProperty("Accept-Charset", "UTF-8")
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("Accept", "application/json")
                    if(header.isNotEmpty() || !TextUtils.isEmpty(header)){
                        conn.setRequestProperty("Authorization", "Bearer ${header}")
                    }
                    // Unlike the setup above, connecting and writing happen only inside this
                    // coroutine, so errors from those steps reach the inner catch, not the outer
                    // ones.
                    activity.lifecycleScope.launch {
                        try {
                            // Set inside the IO block and read after it to choose the callback;
                            // the status itself is not passed on, since failed always gets 401
                            // here.
                            var isError = false
                            val data = withContext(Dispatchers.IO) {
                                conn!!.connect()
                                outStream = conn!!.outputStream
                                //设置编码
                                val mparams = params.toByteArray(Charset.forName("utf-8"))
                                //发送数据
                                outStream!!.write(mparams)
                                // Reading responseCode after writing the body sends the request; a
                                // non-200 reply is read from errorStream so its text can still be
                                // handed to failed.
                                if(conn!!.responseCode == 200){
                                    isError = false
                                    inputStream = conn!!.inputStream
                                }else{
                                    isError = true
                                    inputStream = conn!!.errorStream
                                }
                                // 收取服务器返回值
                                inputStreamReader = InputStreamReader(inputStream, "utf-8")
                                bufferedReader = BufferedReader(inputStreamReader)
                                return@withContext bufferedReader!!.readLines().takeIf { it.isNotEmpty() }?.joinToString("")
                            }
                            // The body's lines are joined as in getHttp. An empty body gives
                            // null, which becomes "URL Error" and goes to success or failed like
                            // any other text.
                            var  mdata = if(data != null){ data }else{"URL Error"}
                            if(!isError){
                                success(mdata)
                            }else{
                                failed(401, mdata)
                            }
                        }catch (e: Exception) {
                            failed(401,e.toString())
                        } finally {
                            // Each resource is closed only if that step was reached, from streams
                            // to connection, and disconnect releases the connection after every
                            // outcome.
                            if (null != inputStream) {
                                inputStream!!.close()
                            }
                            if (null != inputStreamReader) {
                                inputStreamReader!!.close()
                            }
                            if (null != bufferedReader) {
                                bufferedReader!!.close()
                            }
                            if (null != outStream) {
                                outStream!!.close()
                            }
                            if (null != conn) {
                                conn!!.disconnect()
                            }
                        }
                    }
                } catch (ex: SocketTimeoutException) {
                    failed(401,ex.toString())
                } catch (ex: IOException) {
                    failed(401,ex.toString())
                } catch (e: Exception) {
                    failed(401,e.toString())
                }
            }
        }


        private fun isNetworkConnected( activity: AppCompatActivity): Boolean {
            // Only the presence of an active network is checked; its capabilities are not
            // inspected.
            val cm = activity.getSystemService(AppCompatActivity.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetwork != null
        }
    }
}
