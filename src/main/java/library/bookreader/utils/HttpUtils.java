/*
 * Downloads URLs to files and runs GET, DELETE, POST and PUT requests over HttpURLConnection,
 * returning the response body as a string. Each public overload fills the missing arguments with
 * null and passes the call on to downloadFile or to one of two private request loops: one for
 * methods without a body and one that writes a request body first. Both loops open a connection,
 * add headers, read the reply up to the MAXREAD cap, and on an IOException return the server's
 * error body if one exists, otherwise sleep and retry. The only state the methods share is the
 * static constants.
 */
package library.bookreader.utils;

import com.android.vending.billing.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = HttpUtils.class.getCanonicalName();

    private static final boolean DEBUG = true;

    /**
     * Connect and read timeout in milliseconds, applied separately to every connection, including
     * each retry.
     */
    private static final int HTTPTIMEOUT = 10000;

    /**
     * Soft cap on the characters kept from a response; it is checked only after each 1024-char
     * read, so a result can pass 4 MiB by up to 1023 chars before reading stops.
     */
    private static final int MAXREAD = 4 * 1024 * 1024;

    /**
     * Total number of attempts, not extra tries after the first: with 2, a request is tried at
     * most twice.
     */
    private static final int MAXRETRIES = 2;

    public static final String CONTENTTYPE_FORM = "application/x-www-form-urlencoded";
    public static final String CONTENTTYPE_JSON = "application/json";

    /**
     * Asked before each retry sleep in the request loops; returning false ends the loop and the
     * call returns null.
     */
    public interface RetryCallback {
        boolean beforeRetry();
    }

    /**
     * The download loop reports progress after every chunk and polls isCancelled right after each
     * report.
     */
    public interface ProgressCallback {
        void onProgressChanged(int maxValue, int currentValue);
        boolean isCancelled();
    }

    public static boolean downloadFile(String stURL, File outputFile) {
        return downloadFile(stURL, outputFile, null);
    }

    /**
     * Returns true only if the whole stream was written and the callback, if any, did not cancel.
     * On an IOException it waits and starts again, rewriting the file from the beginning; waits
     * double, 1000 ms then 2000 ms, and a wait follows even the last failed attempt before false
     * is returned.
     */
    public static boolean downloadFile(String stURL, File outputFile, ProgressCallback callback) {
        int timeout = 1000;
        for (int i = 0; i < MAXRETRIES; i++) {
            BRLog.d("TAG", String.format("downloading: %s to %s (attempt %d)", stURL, outputFile.getAbsolutePath(), i));
            try {
                URL url = new URL(stURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(HTTPTIMEOUT);
                connection.setReadTimeout(HTTPTIMEOUT);
                int nConnectionLength = connection.getContentLength();
                // getContentLength gives -1 when the server sends no length, so a second
                // connection is tried; progress callers can still receive a maxValue of 0 or -1.
                if (nConnectionLength <= 0)
                    nConnectionLength = getDownloadConnectionLength(stURL);
                FileOutputStream fis = new FileOutputStream(outputFile);
                BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                byte[] buff = new byte[1024];
                int nBytesRead = 0;
                int nTotalBytesRead = 0;
                while ((nBytesRead = bis.read(buff)) != -1) {
                    fis.write(buff, 0, nBytesRead);
                    nTotalBytesRead += nBytesRead;
                    if (callback != null) {
                        callback.onProgressChanged(nConnectionLength, nTotalBytesRead);
                        // Breaking here leaves a partly written file on disk; the return below
                        // checks isCancelled again, so the call reports false.
                        if (callback.isCancelled()) {
                            BRLog.d("TAG", "download cancelled");
                            break;
                        }
                    }
                }
                bis.close();
                fis.flush();
                fis.close();
                return callback == null || !callback.isCancelled();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    // An interrupted wait gives up at once instead of using the remaining
                    // attempts.
                    return false;
                }
                timeout *= 2;
            }
        }
        BRLog.d("TAG", "Done");
        return false;
    }

    /**
     * Opens a separate connection only to read the reported Content-Length, sending an empty
     * Accept-Encoding value. Returns -1 when the server reports none and 0 when the connection
     * throws an IOException.
     */
    public static int getDownloadConnectionLength(String stURL) {
        int nConnectionLength = 0;
        try {
            URL url = new URL(stURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HTTPTIMEOUT);
            connection.setReadTimeout(HTTPTIMEOUT);
            connection.setRequestProperty("Accept-Encoding", "");
            nConnectionLength = connection.getContentLength();
            connection.disconnect();
        } catch (IOException e) {
            // length stays unknown (0)
        }
        return nConnectionLength;
    }

    /**
     * Adds a header only when both values are non-null; for example "user" and "pw" become "Basic
     * " plus the Base64 of "user:pw", encoded with the platform default charset.
     */
    private static void addBasicAuth(HttpURLConnection connection, String stUsername, String stPassword) {
        if ((stUsername != null) && (stPassword != null)) {
            BRLog.d("TAG", "Adding http basic auth headers");
            String stNamePassword = String.format("%s:%s", stUsername, stPassword);
            String stAuth = Base64.encode(stNamePassword.getBytes());
            connection.setRequestProperty("Authorization", "Basic " + stAuth);
        }
    }

    /**
     * Uses addRequestProperty, so a name that was already set, such as Authorization from
     * addBasicAuth, gets a second value instead of being replaced.
     */
    private static void addHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            for (String stHeaderName : headers.keySet()) {
                String stHeaderValue = headers.get(stHeaderName);
                BRLog.d("TAG", "adding header " + stHeaderName + ":" + stHeaderValue);
                connection.addRequestProperty(stHeaderName, stHeaderValue);
            }
        }
    }

    public static String doHttpDelete(String stURL, Map<String, String> headers) {
        return doHttpDelete(stURL, headers, null);
    }

    public static String doHttpDelete(String stURL, Map<String, String> headers, RetryCallback callback) {
        return doHttpRequestWithoutInput(stURL, headers, "DELETE", null, null, callback);
    }

    public static String doHttpGet(String stURL) {
        return doHttpGet(stURL, null);
    }

    public static String doHttpGet(String stURL, String stUsername, String stPassword) {
        return doHttpGet(stURL, null, stUsername, stPassword, null);
    }

    public static String doHttpGet(String stURL, Map<String, String> headers) {
        return doHttpGet(stURL, headers, null);
    }

    public static String doHttpGet(String stURL, Map<String, String> headers, RetryCallback callback) {
        return doHttpGet(stURL, headers, null, null, callback);
    }

    public static String doHttpGet(String stURL, Map<String, String> headers, String stUsername, String stPassword,
            RetryCallback callback) {
        return doHttpRequestWithoutInput(stURL, headers, "GET", stUsername, stPassword, callback);
    }

    /**
     * The body is read before the status is checked, so a 301 reply is read in full before the
     * redirect is followed. Backoff starts at 1000 ms and grows by a factor of 1.25 after each
     * failure.
     */
    private static String doHttpRequestWithoutInput(String stURL, Map<String, String> headers, String stMethod,
            String stUsername, String stPassword, RetryCallback callback) {
        int timeout = 1000;
        for (int i = 0; i < MAXRETRIES; i++) {
            BRLog.d("TAG", "http " + stMethod + ": " + stURL + " attempt: " + i);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(stURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(stMethod);
                addBasicAuth(connection, stUsername, stPassword);
                addHeaders(connection, headers);
                connection.setConnectTimeout(HTTPTIMEOUT);
                connection.setReadTimeout(HTTPTIMEOUT);
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                char[] charbuff = new char[1024];
                int read;
                // The read happens before the cap test, so the chunk that is read once the cap is
                // reached is dropped.
                while ( ( (read = br.read(charbuff)) != -1) && (result.length() < MAXREAD)) {
                    result.append(charbuff, 0, read);
                    BRLog.d(TAG, String.format("Have %d chars in buffer", result.length()));
                }
                BRLog.d("TAG", "http result (" + connection.getResponseCode() + "): " + result.toString());
                br.close();
                // The redirect is followed by calling this method again with the Location URL,
                // which starts a new retry budget. A chain of 301 replies therefore recurses once
                // per hop.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                    stURL = connection.getHeaderField("Location");
                    BRLog.d("TAG", "following redirect");
                    return doHttpRequestWithoutInput(stURL, headers, stMethod, stUsername, stPassword, callback);
                }
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                // When the server answered with an error status, getInputStream throws but
                // getErrorStream holds the reply. That body is returned as the result, with line
                // breaks removed, so callers cannot tell it apart from a success body.
                if (connection != null) {
                    InputStream is = connection.getErrorStream();
                    if (is != null) {
                        StringBuilder result = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line=null;
                        try {
                            while( (line=br.readLine()) != null)
                            {
                                result.append(line); //String: err_msg
                            }
                            System.out.println("result"+result.toString());
                            return result.toString();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        e.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
                // Reached only when there was no error body or reading it failed. A null callback
                // always allows the retry.
                if ((callback == null) || (callback.beforeRetry()) ) {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                    // The compound assignment converts back to int, so 1000 becomes 1250 and then
                    // 1562.
                    timeout *= 1.25f;
                } else {
                    break;
                }
            }
        }
        // Reached after every attempt has failed or after beforeRetry returned false.
        return null;
    }

    public static String doHttpPost(String stURL, String stContentType, String stData) {
        return doHttpPost(stURL, stContentType, stData, null, null);
    }

    public static String doHttpPost(String stURL, String stContentType, String stData, RetryCallback callback) {
        return doHttpPost(stURL, stContentType, stData, null, callback);
    }

    public static String doHttpPost(String stURL, String stContentType, String stData, Map<String, String> headers) {
        return doHttpPost(stURL, stContentType, stData, headers, null);
    }

    public static String doHttpPost(String stURL, String stContentType, String stData, Map<String, String> headers,
            RetryCallback callback) {
        return doHttpRequestWithInput(stURL, stContentType, stData, headers, "POST", callback);
    }

    public static String doHttpPut(String stURL, String stContentType, String stData, Map<String, String> headers) {
        return doHttpPut(stURL, stContentType, stData, headers, null);
    }

    public static String doHttpPut(String stURL, String stContentType, String stData, Map<String, String> headers,
            RetryCallback callback) {
        return doHttpRequestWithInput(stURL, stContentType, stData, headers, "PUT", callback);
    }

    /**
     * Same retry, backoff and error-body rules as doHttpRequestWithoutInput, but it adds no basic
     * auth and does not follow redirects. stData must be non-null, since its length is taken
     * before anything is sent.
     */
    private static String doHttpRequestWithInput(String stURL, String stContentType, String stData,
            Map<String, String> headers, String stMethod, RetryCallback callback) {
        int timeout = 1000;
        for (int i = 0; i < MAXRETRIES; i++) {
            BRLog.d("TAG", "http " + stMethod + ": " + stURL + " attempt: " + i);
            HttpURLConnection connection = null;
            try {
                URL url = new URL(stURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(stMethod);
                addHeaders(connection, headers);
                connection.setConnectTimeout(HTTPTIMEOUT);
                connection.setReadTimeout(HTTPTIMEOUT);
                connection.setDoOutput(true);
                // Set after addHeaders with setRequestProperty, so this value replaces any
                // Content-Type given in the headers map.
                connection.setRequestProperty("Content-Type", stContentType);
                // The byte count uses the default charset, which is also the charset the
                // OutputStreamWriter below uses to encode the body. For example, "a=é" is 4 bytes
                // in UTF-8.
                connection.setRequestProperty("Content-Length", Integer.toString(stData.getBytes().length));
                char[] charbuff = new char[1024];
                int read;
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
                StringReader sr = new StringReader(stData);
                int nWritten = 0;
                while ( (read = sr.read(charbuff)) != -1) {
                    bw.write(charbuff, 0, read);
                    nWritten += read;
                    BRLog.d("TAG", String.format("Wrote %d bytes", nWritten));
                }
                bw.flush();
                bw.close();

                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder result = new StringBuilder();
                int nRead = 0;
                while ( ( (read = br.read(charbuff)) != -1) && (result.length() < MAXREAD)) {
                    result.append(charbuff, 0, read);
                    nRead += read;
                    BRLog.d("TAG", String.format("Read %d bytes", nRead));
                }
                // Long results are logged in slices of 40 chars; for example, 95 chars give slices
                // 0-40, 40-80 and 80-95.
                if (result.length() < 40) {
                    BRLog.d("TAG", "http result: " + result.toString());
                } else {
                    BRLog.d("TAG", "http result: ");
                    for (int s = 0; s < result.length(); s+=40) {
                        BRLog.d("TAG", result.substring(s, Math.min(s+40, result.length())));
                    }
                }
                br.close();
                return result.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                if (connection != null) {
                    InputStream is = connection.getErrorStream();
                    if (is != null) {
                        StringBuilder result = new StringBuilder();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line=null;
                        try {
                            while( (line=br.readLine()) != null)
                            {
                                result.append(line); //String: err_msg
                            }
                            System.out.println("result"+result.toString());
                            return result.toString();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                    } else {
                        e.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                }
                if ((callback == null) || (callback.beforeRetry()) ) {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                    timeout *= 1.25f;
                } else {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Joins entries in the map's iteration order as key=value pairs separated by &; for example,
     * {a:"x y", b:"1"} gives "a=x+y&b=1". Keys are appended as they are, and only values are
     * URL-encoded, using the platform default charset. An empty map gives "", and a null value
     * throws in URLEncoder.
     */
    public static final String encodeForm(Map<String, String> keysValues) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String k : keysValues.keySet()) {
            if (!first) {
                sb.append("&");
            }
            sb.append(k);
            sb.append("=");
            sb.append(URLEncoder.encode(keysValues.get(k)));
            first = false;
        }
        return sb.toString();
    }

}
