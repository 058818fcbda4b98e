/*
 * Loads a starting URL in a WebView and scripts the pages that follow. Each time a page finishes,
 * it fetches the page's HTML again with a separate HTTP GET, broadcasts a response record, and may
 * save the HTML to disk. It then either submits the first form or picks an FhisAction from
 * FhisData: on the first page by the action id from the intent, and on later pages by matching the
 * previous action's response regex against the URL or the HTML. jQuery and the action script are
 * injected, and a request record is broadcast. Every path ends in exit(), which broadcasts
 * errorCode and finishes. The finished flag stops later callbacks from acting.
 */
package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mazuma.wifi.R;
import app.event.EventCenter;

import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisActionResponse;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.redirect.FhisUtil;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.SslErrorPolicy;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.UserAgentUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * WebView used to render the HTML page received, perform the requested action (i.e., fill-in form and
 * submit) on the HTML page and broadcast the request-response pairs.
 */

public class FHISWebViewActivity extends Activity {
    private final static String TAG = "OM.FHISWebViewActivity";

    private WebView webView;
    private String ssid;
    private String lastUrl;
    private String actionId;
    private boolean submitFirstForm;
    private FhisData fhisData;
    private String regex;
    private String regexActionId;
    /**
     * Starts as the intent's value (-1 if absent) and is overwritten by the failure paths below.
     * Whatever it holds when exit() runs is the status that gets broadcast.
     */
    private int errorCode;

    /**
     * Set by exit(). onPageFinished and the post-resume runnable check it so nothing runs after
     * the activity has ended.
     */
    private boolean finished;
    /**
     * Counts onPageFinished calls. The value 1 marks the page from lastUrl, which is handled
     * differently from the pages after it.
     */
    private int pageCount;
    /**
     * 300 * 1000 = 300000 ms, the longest the activity may stay open before the timer forces
     * exit().
     */
    private final static long FHIS_WEBVIEW_ACTIVITY_TIMEOUT = 300 * 1000; // 5 min
    private WebViewCountDown timer;

    /**
     * Created with the interval equal to the total, and onTick does nothing, so the only effect is
     * exit() once the full timeout has passed.
     */
    private class WebViewCountDown extends CountDownTimer {
        public WebViewCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            ConnectionLog.i(TAG, "FHISWebViewCountDown onFinish!");
            exit();
        }

        @Override
        public void onTick(long l) {
        }
    }

    /**
     * Rejoins lines with "\n", so the last line also gets a trailing newline and any original
     * CR/LF endings become LF.
     */
    private String readStream(InputStream stream) throws IOException {

        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Issues its own GET with the app user agent instead of reading the WebView's copy of the
     * page. A status other than 200 calls submitFirstForm, which exits the activity, yet the body
     * is still returned to the caller.
     */
    private String fetchContent(String url) throws IOException{
        HttpClient client = new DefaultHttpClient();

        HttpGet getRequest = new HttpGet(url);
        getRequest.setHeader("User-Agent", UserAgentUtil.getUserAgent());

        HttpResponse response = client.execute(getRequest);
        int statusCode = response.getStatusLine().getStatusCode();
        String html = EntityUtils.toString(response.getEntity());

        if (statusCode != 200) {
            ConnectionLog.i(TAG, "fetchContent statusCode=", statusCode, ", to submitFirstForm()");
            submitFirstForm();
        }
        return html;
    }

    /**
     * Values are inserted as they are, without escaping. For example, actionId "a1" and script "x"
     * give Req : {ActionId:"a1", ActionPerformed: "x"}, and a null actionId leaves the quotes
     * empty.
     */
    private String buildRequest(String actionId, String jq) {
        StringBuilder sb = new StringBuilder();
        sb.append("Req : {ActionId:");
        sb.append("\"");
        if (actionId != null) {
            sb.append(actionId);
        }
        sb.append("\", ActionPerformed: \"");
        sb.append(jq);
        sb.append("\"}");
        return sb.toString();
    }

    /**
     * Builds the same style of record for a page. A null html becomes the text "null" through
     * string concatenation.
     */
    private String buildResponse(String url, String html) {
        return "Resp : {url:" + "\"" + url + "\", pageSource: \"" + html + "\"}";
    }

    /**
     * A null script yields an empty string, so runScript then evaluates nothing but still
     * broadcasts the request record.
     */
    private String wrapInReady(String jq) {
        StringBuilder sb = new StringBuilder();
        if (jq != null) {
            sb.append("$(document).ready(function() { ");
            sb.append(jq);
            sb.append("});");
        }
        return sb.toString();
    }

    @SuppressLint("NewApi")
    private void runScript(String actionId, String jqStr) {

        String jqReadyStr = wrapInReady(jqStr);

        ConnectionLog.i(TAG, "jQueryStr = ", jqReadyStr);

        // evaluateJavascript exists only from API 19. Older versions run the script through a
        // javascript: URL instead.
        if(Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(jqReadyStr, null);
        } else {
            webView.loadUrl("javascript:" + jqReadyStr);
        }

        // The broadcast record holds the unwrapped script, not the ready-wrapped one that was
        // actually run.
        String reqResp = buildRequest(actionId, jqStr);
        broadcastRequestResponse(reqResp);
    }

    private String loadAsset(String name) throws IOException {
        InputStream stream = getAssets().open(name);
        String content = readStream(stream);
        stream.close();
        return content;
    }

    /**
     * If the asset cannot be read, an empty script is injected. Later scripts that call $ then run
     * without jQuery.
     */
    @SuppressLint("NewApi")
    private void loadJquery(WebView webView) {
        ConnectionLog.d(TAG, "loadJquery");

        StringBuilder jQuery = new StringBuilder();

        try {
            jQuery.append(loadAsset("scripts/jquery-2.1.3.min.js"));
        } catch (Exception e) {
            e.printStackTrace();
            jQuery.append("");
        }

        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(jQuery.toString(), null);
        } else {
            webView.loadUrl("javascript:" + jQuery.toString());
        }
    }

    /**
     * Example names: ssid "Net" with no regex and page 2 gives "Net__page_2.txt"; with regex "r"
     * it gives "Net_r_page_2.txt". The name is then passed through removeInvalidCharsOfFile.
     * Writing happens on a new thread into the app-private "Temp" directory, and an existing file
     * of the same name is overwritten.
     */
    private void writeToDisk(final String content, final int page) {
        Runnable runnable = new Runnable() {
            public void run() {
                String htmlFileName;
                if (StringUtils.isNullOrEmpty(regex)) {
                    htmlFileName = ssid + "__page_" + page + ".txt";
                } else {
                    htmlFileName = ssid + "_" + regex + "_page_" + page + ".txt";
                }
                htmlFileName = StringUtils.removeInvalidCharsOfFile(htmlFileName);
                ConnectionLog.d(TAG, "writeToDisk:  ", htmlFileName);
                File file = new File(getApplicationContext().getDir("Temp", Context.MODE_PRIVATE), htmlFileName);
                BufferedWriter bw;
                try {
                    bw = new BufferedWriter(new FileWriter(file));
                    bw.write("");
                    bw.write(content);
                    bw.close();
                } catch (IOException e) {
                    ConnectionLog.e(TAG, "IOException", e.getMessage());
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Broadcasts the given request or response text as an OMFhisWebViewReqRespEvent.
     */
    private void broadcastRequestResponse(String str) {
        try {
            OMFhisWebViewReqRespEvent omFhisWebViewReqRespEvent =
                    new OMFhisWebViewReqRespEvent(str);
            EventCenter.getInstance().broadcast(omFhisWebViewReqRespEvent);
        } catch (Exception e) {
            ConnectionLog.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * Broadcasts the current error code as an OMFhisWebViewStatusEvent.
     */
    private void broadcastStatus() {
        try {
            OMFhisWebViewStatusEvent omFhisWebViewStatusEvent = new OMFhisWebViewStatusEvent(errorCode);
            EventCenter.getInstance().broadcast(omFhisWebViewStatusEvent);
        } catch (Exception e) {
            ConnectionLog.e(TAG, "Exception", e.getMessage());
        }
    }

    /**
     * The status is broadcast first, then finished is set so pending page and timeout callbacks
     * stop. The timer is cancelled so it cannot call exit() a second time.
     */
    private void exit() {
        broadcastStatus();
        finished = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        finish();
    }

    /**
     * An action with no FhisActionResponse marks the last step: its script runs and the activity
     * exits without waiting for the next page.
     */
    private void runAction(String actionId, FhisAction fhisAction) {
        String jsStr = fhisAction.getAction();
        FhisActionResponse fhisActionResponse = fhisAction.getFhisActionResponse();
        runScript(actionId, jsStr);
        if (fhisActionResponse == null) {
            ConnectionLog.i(TAG, "runAction to hit the final page, postOMFhisWebViewStatusEvent, finish().");
            // finish activity.
            exit();
        }
    }

    /**
     * This always ends the activity straight after injecting the submit, keeping whatever
     * errorCode was set before the call.
     */
    private void submitFirstForm() {
        String jsStr = "$('form:first').submit();";
        runScript(null, jsStr);
        ConnectionLog.i(TAG, "submitFirstForm(), postOMFhisWebViewStatusEvent, finish().");
        // finish activity.
        exit();
    }

    /**
     * based on the matched-response type (URL or content) in FhisActionResponse
     * to resolve next action to perform.
     */
    private String resolveNextAction(String curActionId, String html, String url) {
        String nextActionId;
        FhisActionResponse fhisActionResponse = fhisData.getFhisAction(curActionId).getFhisActionResponse();
        if (fhisActionResponse == null) {
            ConnectionLog.i(TAG, "FhisActionResponse is null, hit the last page.");
            return null;
        }
        String responseType = fhisActionResponse.getmResponseType();
        String responseRegex = fhisActionResponse.getmResponseRegex();
        String responseSuccessActionId = fhisActionResponse.getmResponseSuccessActionId();
        String responseDefaultActionId = fhisActionResponse.getmResponseFailureActionId();
        ConnectionLog.i(TAG, fhisActionResponse.toString());

        boolean expectedMatches = false;
        // The response type is compared case-insensitively, so "URL" and "url" both select the URL
        // match.
        FhisUtil fhisUtil = new FhisUtil();
        if (responseType != null) {
            if (responseType.equalsIgnoreCase("url")) {
                expectedMatches = fhisUtil.foundRegexMatch(url, responseRegex);
            } else if (responseType.equalsIgnoreCase("content")) {
                expectedMatches = fhisUtil.foundRegexMatch(html, responseRegex);
            }
        }
        ConnectionLog.i(TAG, "expectedMatches=", expectedMatches);
        if (expectedMatches) {
            nextActionId = responseSuccessActionId;
        } else {
            nextActionId = responseDefaultActionId;
        }
        return nextActionId;
    }

    /**
     * Initialize and set WebView, setWebViewClient(), load the last URL to render
     * the HTML page and run the configured action on it.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // permitAll lets fetchContent make its blocking HTTP call on the main thread inside
        // onPageFinished without StrictMode rejecting it.
        StrictMode.ThreadPolicy policy = new
                StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // The timeout starts before the layout and intent are read, so it covers the whole life of
        // the activity.
        timer = new WebViewCountDown(FHIS_WEBVIEW_ACTIVITY_TIMEOUT, FHIS_WEBVIEW_ACTIVITY_TIMEOUT);
        timer.start();
        setContentView(R.layout.fhis_webview);
        Intent intent = getIntent();
        if (intent != null) {
            ssid = intent.getStringExtra("ssid");
            lastUrl = intent.getStringExtra("lastUrl");
            submitFirstForm = intent.getBooleanExtra("submitFirstForm", false);
            regex = intent.getStringExtra("regex");
            regexActionId = intent.getStringExtra("regexActionId");
            errorCode = intent.getIntExtra("errorCode", -1);
            // Can be null. The action path in onPageFinished dereferences it when submitFirstForm
            // is false.
            fhisData = (FhisData) intent.getSerializableExtra("jsFhisData");

            ConnectionLog.d(TAG, "mSsid = ", ssid);
            ConnectionLog.d(TAG, "mLastURL = ", lastUrl);
            ConnectionLog.d(TAG, "mToSubmitFirstForm = ", submitFirstForm);
            ConnectionLog.d(TAG, "mRegex = ", regex);
            ConnectionLog.d(TAG, "mRegexActionId = ", regexActionId);
            ConnectionLog.d(TAG, "mErrorCode = ", errorCode);
            if (fhisData != null) {
                ConnectionLog.d(TAG, "mJsFhisData = ", fhisData.toString());
            }
        }

        webView = (WebView) findViewById(R.id.webkit);
        webView.getSettings().setJavaScriptEnabled(true);
        // setSavePassword is called only on API 18 and below.
        if (android.os.Build.VERSION.SDK_INT <= 18) {
            webView.getSettings().setSavePassword(false);
        }

        finished = false;
        webView.loadUrl(lastUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (finished) return;
                String html = null;
                pageCount = pageCount + 1;
                ConnectionLog.d(TAG, "onPageFinished: url = ", url, ", page = ", pageCount);
                try {
                    html = fetchContent(url);
                } catch (IOException e) {
                    ConnectionLog.e(TAG, "IOException:", e.getMessage());
                } catch (Exception e) {
                    ConnectionLog.e(TAG, "Exception:", e.getMessage());
                }

                ConnectionLog.d(TAG, "html=", html);

                // not to broadcast request-response pair when it's the 1st page
                if (pageCount != 1) {
                    String reqResp = buildResponse(url, html);
                    broadcastRequestResponse(reqResp);
                }
                // write html to disk only if Log Level 3 or isFhisDebugModeON
                if (html != null && ((Log.DEBUG == Logger.getLogLevel()) ||
                        ApplicationPrefs.getInstance(getApplicationContext()).isFhisDebugModeON())) {
                    writeToDisk(html, pageCount);
                }

                // check if need to just submit the first form,
                // if not, check next action
                if (submitFirstForm) {
                    loadJquery(view);
                    submitFirstForm();
                } else {
                    // The first page starts the chain from regexActionId. Each later page resolves
                    // from the previous actionId, so the result of one page selects the action for
                    // the next.
                    if (pageCount == 1) {
                        actionId = regexActionId;
                    } else {
                        actionId = resolveNextAction(actionId, html, url);
                    }

                    ConnectionLog.d(TAG, "ready to run actionId: ", actionId);
                    // An empty id sets the error but does not stop the lookup. If no action is
                    // found, the fallback below sets the same code and submits the first form.
                    if (StringUtils.isNullOrEmpty(actionId)) {
                        errorCode = 22301;
                    }
                    FhisAction fhisAction = fhisData.getFhisAction(actionId);
                    if (fhisAction != null) {
                        loadJquery(view);
                        runAction(actionId, fhisAction);
                    } else {
                        ConnectionLog.i(TAG, "FhisAction is null, to submitFirstForm()");
                        errorCode = 22301;
                        submitFirstForm();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ConnectionLog.e(TAG, "onReceivedError:", errorCode, description, failingUrl);
                // The outer field is named explicitly because the callback's errorCode parameter
                // shadows it.
                FHISWebViewActivity.this.errorCode = 22011;
                exit();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                ConnectionLog.i(TAG, "onReceivedSslError");
                if (error != null) {
                    ConnectionLog.e(TAG, "SslError:", error.toString());
                }

                boolean processing = false;
                SslErrorPolicy.Type type = SslErrorPolicy.Type.NONE;
                int err;
                // Maps the platform error to a policy type and status code: expired, untrusted, or
                // INVALID for anything else.
                switch (error.getPrimaryError()) {

                    case SslError.SSL_EXPIRED:
                        type = SslErrorPolicy.Type.EXPIRED;
                        err = 22013;
                        ConnectionLog.i(TAG, "SSL_EXPIRED");
                        break;
                    case SslError.SSL_UNTRUSTED:
                        type = SslErrorPolicy.Type.UNTRUSTED;
                        err = 22012;
                        ConnectionLog.i(TAG, "SSL_UNTRUSTED");
                        break;
                    default:
                        type = SslErrorPolicy.Type.INVALID;
                        err = 22014;
                }

                // The decision is made per SSID by CMPolicyManager. If it declines, the load is
                // cancelled and the activity exits with the mapped code.
                processing = CMPolicyManager.getInstance().shouldProcessError(ssid, type);
                if (processing) {
                    // Ignore SSL certificate errors
                    handler.proceed();
                } else {
                    // Cancel the request
                    handler.cancel();
                    FHISWebViewActivity.this.errorCode = err;
                    ConnectionLog.e(TAG, "cancelling the request");
                    exit();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Each post-resume schedules an exit 3000 ms later unless the flow has already finished.
        // The whole scripted flow must therefore finish within 3 seconds of resuming, well inside
        // the 5-minute timer.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished) return;
                ConnectionLog.w(TAG, "Timeout for fhis webview to loadJquery and submitFirstForm, calling finish on it");
                ConnectionLog.e(TAG, "Calling finish from onPostResume");
                exit();
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
