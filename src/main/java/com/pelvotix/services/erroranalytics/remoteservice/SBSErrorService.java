/*
 * Posts a payload over HTTP to one of two URLs, chosen by the Endpoint value, and turns the
 * outcome into a Status. sendPayload picks the URL and writes the payload's UTF-8 bytes with POST.
 * statusFromResponseCode then maps the HTTP response code to Success, TemporaryError or
 * PermanentError. Response bodies are read only for logging. The URLs are static and fixed when
 * the class loads, so the system property must be set before that.
 */
package com.pelvotix.services.erroranalytics.remoteservice;

import android.util.Log;

import com.pelvotix.services.erroranalytics.Endpoint;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Scanner;

public class SBSErrorService implements IRemoteService {

    // Base URL for the error service; the system property "erroranalytics.baseURL" overrides it
    private static String baseURL = System.getProperty("erroranalytics.baseURL", "http://ea.service.example/");

    private static String errorEndpointURL = baseURL + "api/error/";
    private static String startEndpointURL = baseURL + "api/start/" ;

    /* (non-Javadoc)
     * @see com.pelvotix.services.erroranalytics.remoteservice.IRemoteService#sendPayload(java.lang.String, com.pelvotix.services.erroranalytics.Endpoint)
     */
    @Override
    public Status sendPayload(String payload, Endpoint endpoint) {
        HttpURLConnection urlConnection = null;
        URL url;
        Status result = Status.Success;
        String urlString;

        if (endpoint == Endpoint.Error) {
            urlString = errorEndpointURL ;
        }
        else if (endpoint == Endpoint.Start) {
            urlString = startEndpointURL ;
        }
        else if (endpoint == null) {
            // This check is reached only after both == comparisons fail, which cannot throw on
            // null; it must come before the final else, whose toString call would throw on null.
            Log.e("SDK-EA-Android", "No endpoint given in sendPayload method");
            // A missing or unknown endpoint returns PermanentError without opening any connection.
            return Status.PermanentError ;
        }
        else {
            Log.e("SDK-EA-Android", "Unknown endpoint: " + endpoint.toString());
            return Status.PermanentError ;
        }


        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod( "POST" );
            urlConnection.setRequestProperty( "Content-Type", "application/json; charset=utf-8");

            Log.d("SDK-EA-Android", "Sending payload: " + payload);

            // This must come before getOutputStream, which needs output enabled on the connection.
            urlConnection.setDoOutput(true);

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            byte[] payloadBytes = payload.getBytes(Charset.forName("UTF-8"));

            out.write(payloadBytes);
            out.flush();
            out.close();

            int responseCode = urlConnection.getResponseCode();
            // The code is read before getInputStream, because for a 4xx or 5xx response
            // getInputStream throws IOException and control moves to the catch below.
            result = statusFromResponseCode(responseCode);

            // Should have response
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String responsePayload = convertStreamToString(in);
            in.close();

            Log.d("SDK-EA-Android", "Sent payload, response code: " + responseCode + " content: " + responsePayload);

        }
        catch (MalformedURLException ex) {
            Tools.logException(ex, "sendPayload/1");
            result = Status.PermanentError ;
        }
        catch (IOException ex) {
            Tools.logException(ex, "sendPayload/2");

            // A null connection means the URL could not even be opened, so no response code exists
            // and the failure is treated as permanent.
            if (urlConnection != null) {
                // Response; there is no error stream when the connection itself failed
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                    InputStream in = new BufferedInputStream(errorStream);
                    String responsePayload = convertStreamToString(in);
                    Log.e("SDK-EA-Android", "Error response payload: " + responsePayload);
                }

                try {
                    // After an HTTP error the code is still available here, so 503 gives
                    // TemporaryError; if no response arrived at all, this throws again.
                    int responseCode = urlConnection.getResponseCode();
                    result = statusFromResponseCode(responseCode);

                }
                catch (IOException ex2) {
                    // Couldnt get response code, give up
                    result = Status.PermanentError ;
                }
            }
            else {
                result = Status.PermanentError ;
            }
        }
        catch (Exception ex) {
            Tools.logException(ex, "sendPayload/3");
            // Other failures, such as a NullPointerException from a null payload at the getBytes
            // call, count as temporary.
            result = Status.TemporaryError ;
        }
        finally {
            if (urlConnection != null) {
                // This runs on every path after the try, including the error cases.
                urlConnection.disconnect();
            }
        }

        return result ;
    }

    private Status statusFromResponseCode(int responseCode) {

        Status result ;

        // Codes 404 gives PermanentError, 503 gives TemporaryError, and 200 or 302 gives Success;
        // any code outside 400–599, including -1 for an unparseable response, counts as Success.
        if (isPermanentError(responseCode)) {
            result = Status.PermanentError ;
        }
        else if (isTemporaryError(responseCode)) {
            result = Status.TemporaryError ;
        }
        else {
            result = Status.Success ;
        }

        return result ;
    }

    private boolean isPermanentError(int responseCode) {
        return responseCode >= 400 && responseCode <= 499 ;
    }

    private boolean isTemporaryError(int responseCode) {
        return responseCode >= 500 && responseCode <= 599 ;
    }

    /**
     * Convert an InputStream into a string - used to get response data
     * @param is
     * @return
     */
    private static String convertStreamToString(InputStream is) {
        // The "\\A" delimiter matches only the start of input, so one token holds the whole
        // stream; an empty stream makes hasNext false and yields "".
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
