/*
 * A Volley request that turns the raw response bytes into a string with a fixed UTF-8 decoding,
 * then parses that string into the JSONArray handed to the listener.
 */
package pl.brimevik.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the response body as UTF-8 regardless of the declared charset
 */
public class Utf8JsonArrayRequest extends JsonArrayRequest {
    public Utf8JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> res;

        try {
            String jsonString = new String(response.data, "UTF-8");
            // Cache headers are parsed from the same response so that Volley's caching still
            // applies. A body that is not a JSON array becomes a ParseError, which goes to the
            // error listener.
            res = Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException error) {
            res = Response.error(new ParseError(error));
        } catch (JSONException je) {
            res = Response.error(new ParseError(je));
        }
        return res;
    }
}
