/*
 * Describes one HTTP request for SnappyRESTClient: the URL, query params, JSON body, extra headers
 * and language. Instances are made only through Builder, whose build copies each value into the
 * package-private fields that SnappyRESTClient reads. The static constants are the header names
 * that SnappyRESTClient.buildHeaders sends.
 */
package io.snappy.common.util;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The extension functionality here is the use of headers parameter.
 * This helps to pass arbitrary set of headers to the given RestClient builder.
 */
@SuppressWarnings("WeakerAccess")
public class SnappyRequest {


    /**
     * Header names that SnappyRESTClient.buildHeaders uses for its standard headers.
     */
    static final String TIME_ZONE_HEADER = "time-zone";

    static final String OS_VERSION_HEADER = "os-version";
    static final String OS_TYPE_HEADER = "os-type";
    static final String OS_TYPE_ANDROID = "Android";
    static final String SDK_VERSION_HEADER = "sdk-version";
    static final String DEVICE_MODEL_HEADER = "device-model";
    static final String DEVICE_ID_HEADER = "device-id";

    static final String APP_NAME_HEADER = "app-name";
    static final String APP_VERSION_HEADER = "app-version";

    static final String USER_ID_HEADER = "userId";
    static final String STORE_ID_HEADER = "storeID";
    static final String DEVICE_TOKEN = "device-token";

    /**
     * Package-private so SnappyRESTClient can read these fields. genericPost and genericPut
     * rewrite url to include the query string.
     */
    String url;
    RequestParams requestParams;
    String requestBody;
    /**
     * Extra headers that are sent after the standard ones built by SnappyRESTClient.
     */
    Map<String, String> headers = new HashMap<>();

    String languageCode;

    /**
     * A null languageCode falls back to Locale.getDefault().getLanguage(), for example "en". The
     * Accept-Language header therefore always has a value.
     */
    private SnappyRequest(String url, String languageCode) {
        this.url = url;
        if (languageCode == null) {
            this.languageCode = Locale.getDefault().getLanguage();
        } else {
            this.languageCode = languageCode;
        }
    }

    public static class Builder {
        private String url;
        private RequestParams requestParams;
        private Map<String, String> headers = new HashMap<>();
        private String languageCode;
        private String requestBody;

        public Builder(String url) {
            this.url = url;
        }

        public Builder params(RequestParams params) {
            this.requestParams = params;
            return this;
        }

        /**
         * Null values are dropped. Because the headers are kept in a map, adding the same name
         * twice keeps only the last value.
         */
        public Builder addHeader(String headerName, String value) {
            if (value != null) {
                this.headers.put(headerName, value);
            }
            return this;
        }

        public Builder languageCode(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public Builder body(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public SnappyRequest build() {
            SnappyRequest request = new SnappyRequest(url, languageCode);
            // Assigns the builder's own map rather than a copy. Headers added to the builder after
            // build therefore also show up in the built request.
            request.headers = headers;
            request.url = url;
            request.requestParams = requestParams;
            request.requestBody = requestBody;
            return request;
        }

    }
}
