/*
 * When the timer fires, logs a debug line under the given tag and aborts the one HTTP request the
 * task was built with, either GET or POST. Each constructor sets only one of the two request
 * fields, so the other stays null and run skips it.
 */
package app.net;

import android.content.Context;

import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import app.imageloader.XboxUtils;

import java.util.TimerTask;

public class ConnectionAbortTask
        extends TimerTask {
    private Context context;
    private HttpGet request;
    private HttpPost postRequest;
    private String tag;

    public ConnectionAbortTask(Context context, HttpGet request, String tag) {
        this.request = request;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void run() {
        XboxUtils.writeDebugLog(this.context, this.tag + " Timertask Aborting connection");
        HttpRequestBase getRequest = this.request;
        if (getRequest != null) {
            getRequest.abort();
        }
        HttpRequestBase post = this.postRequest;
        if (post != null) {
            post.abort();
        }
        // Clearing both fields after aborting drops the references, so a second run logs again but
        // aborts nothing.
        this.request = null;
        this.postRequest = null;
    }

    public ConnectionAbortTask(Context context, HttpPost postRequest, String tag) {
        this.postRequest = postRequest;
        this.context = context;
        this.tag = tag;
    }
}
