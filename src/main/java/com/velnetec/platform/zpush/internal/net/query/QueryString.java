/*
 * Converts between a string map and an ampersand-joined query string, URL-coding each key and
 * value through UrlCoder.
 */
package com.velnetec.platform.zpush.internal.net.query;

import com.velnetec.platform.zpush.internal.connection.engine.net.codec.UrlCoder;

import java.util.HashMap;
import java.util.Map;

/**
 * query编码处理
 *
 */
public class QueryString {
    public static String encode(Map<String,String> query){
        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String,String> entry : query.entrySet()){
            if(builder.length() > 0) builder.append("&");
            builder.append(UrlCoder.encode(entry.getKey())).append("=")
                    .append(UrlCoder.encode(entry.getValue()));
        }

        return builder.toString();
    }

    public static Map<String,String> decode(String query){
        Map<String,String> result = new HashMap<>();

        for(String args : query.split("&")){
            // A part without '=' gets an empty value, so "a=1&b" yields a→"1" and b→"", and a
            // repeated key keeps its last value.
            String[] kv = args.split("=");
            result.put(UrlCoder.decode(kv[0]),kv.length > 1? UrlCoder.decode(kv[1]) : "");
        }

        return result;
    }
}
