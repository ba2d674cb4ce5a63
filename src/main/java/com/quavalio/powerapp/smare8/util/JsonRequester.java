package com.quavalio.powerapp.smare8.util;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * JSON API requests: the same form request as HttpHelper.post, but an answer with an error status
 * gives null, like no answer.
 */
public class JsonRequester {

    public String request(String url, int method, List<? extends NameValuePair> pairs) {
        HttpHelper httpHelper = new HttpHelper();
        String answer = httpHelper.post(url, method, pairs);
        return httpHelper.lastStatus >= 400 ? null : answer;
    }
}
