/* Stand-in for xUtils 2's com.lidroid.xutils.http.RequestParams: body parameters, text and files. */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<String[]> textParams = new ArrayList<>();
    private final List<Object[]> fileParams = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        textParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        fileParams.add(new Object[]{name, file});
    }

    /** Text parameters as {name, value} pairs, in order. */
    public List<String[]> textParamList() {
        return textParams;
    }

    /** File parameters as {name, File} pairs, in order. */
    public List<Object[]> fileParamList() {
        return fileParams;
    }
}
