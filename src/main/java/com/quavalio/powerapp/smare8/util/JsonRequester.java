package com.quavalio.powerapp.smare8.util;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * JSON API requests: the same form request as HttpHelper.post.
 */
public class JsonRequester {

    public String request(String url, int method, List<? extends NameValuePair> pairs) {
        return new HttpHelper().post(url, method, pairs);
    }
}
