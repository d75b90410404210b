// Stand-in for the unserved com.lxj.okhttpengine library: the form fields of a post, in order.
package com.lxj.okhttpengine;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostParams {
    final Map<String, String> fields = new LinkedHashMap<>();

    public PostParams add(String key, String value) {
        fields.put(key, value);
        return this;
    }
}
