package com.cyvirix.qfs.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The status line and headers of one HTTP response; headers go out in the order added.
 */
public class HttpResponseHead {

    private String version;

    private int status;

    private String message;

    private List<String[]> headers = new ArrayList<>();

    public void setVersion(String version) {

        this.version = version;
    }

    public void setStatus(int status) {

        this.status = status;
    }

    public void setMessage(String message) {

        this.message = message;
    }

    public void addHeader(String name, String value) {

        headers.add(new String[] {name, value});
    }

    String getStatusLine() {

        return version + " " + status + " " + message;
    }

    List<String[]> getHeaders() {

        return headers;
    }
}
