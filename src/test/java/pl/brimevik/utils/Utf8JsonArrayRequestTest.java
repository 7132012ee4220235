/*
 * Feeds hand-made 200 responses straight to Utf8JsonArrayRequest.parseNetworkResponse, so no
 * request is ever sent. Each body is UTF-8 bytes, sent under a header that claims ISO-8859-1.
 */
package pl.brimevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed's answer is read as UTF-8 whatever its header says, and bad JSON is a parse error. */
@RunWith(RobolectricTestRunner.class)
public class Utf8JsonArrayRequestTest {

    /**
     * Both listeners are null because the request is never queued and only its parsing is
     * exercised.
     */
    private final Utf8JsonArrayRequest request = new Utf8JsonArrayRequest("http://api.eventfeed.example/", null, null);

    private Response<JSONArray> parse(String body) {
        return request.parseNetworkResponse(new NetworkResponse(200, body.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=ISO-8859-1"), false));
    }

    @Test
    public void utf8TextIsReadAsUtf8() throws Exception {
        // If the header's charset were used, each two-byte letter such as Ż would decode as two
        // Latin-1 characters, and the equality would fail.
        Response<JSONArray> response = parse("[{\"name\":\"Żółta Łódź\"}]");
        assertEquals("Żółta Łódź", response.result.getJSONObject(0).getString("name"));
    }

    @Test
    public void badJsonIsAParseError() {
        // "<html>" is not a JSON array, and the failure is expected to come back in response.error
        // rather than be thrown.
        Response<JSONArray> response = parse("<html>");
        assertTrue(response.error instanceof ParseError);
    }
}
