/*
 * Drives a WebView through a series of web pages and reports the outcome as events. When a page
 * starts loading, a 300 ms polling timer begins. Once the page and its progress are complete, or a
 * timeout passes, the timer calls the subclass's onPageFinishLoading. retrieveHTML then injects
 * jQuery and a script that sends the document HTML back through the pageScript bridge. The bridge
 * then reports a connection, retries, or passes the HTML to processPage. Load flags, page records
 * and the dead flag are shared by the UI thread, the timer thread and bridge worker threads, and
 * most callbacks return early once the activity is marked dead.
 */
package com.sollevel.auth.fhis2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mazuma.wifi.R;
import app.event.EventCenter;

import com.sollevel.auth.fhis2.html.ActionGroup;
import com.sollevel.auth.fhis2.html.ClickerScriptBuilder;
import com.sollevel.auth.fhis2.html.ElementScanner;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.PlaceholderValues;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.SslErrorPolicy;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Subclasses supply the page-finished, scripts-finished, page-processing, connected and failed
 * hooks plus a log tag. This class owns the WebView, the timer and the bridge that call those
 * hooks.
 */
public abstract class BaseFHIS2Activity extends Activity implements TestAmIOn.TestAmIOnCallback {

    /**
     * Result of comparing a page with a previously recorded page
     */
    static final class PageMatch {
        /**
         * True when matchPage judged the new HTML to be the same page as the recorded one.
         */
        final boolean matched;

        PageMatch(boolean matchedFlag, List<HtmlElement> elements) {
            matched = matchedFlag;
        }
    }

    /**
     * One visited page, stored in pageRecords under pageNumber. getCurrentPageNumber stores the
     * page's HTML in url, and matchPage and getInfo read that field back as HTML.
     */
    public final static class PageRecord
    {
        String url;
        int pageNumber;
        HashMap<Integer,ActionGroup> formsById = new LinkedHashMap<>();
        List<HtmlElement> elements = new LinkedList<>();
        PageRecord(int pNumber, String pUrl) {
            url = pUrl;
            pageNumber = pNumber;
        }
    }

    /**
     * Broadcast Receiver that receives the abort authentication subsystem intent
     * and shuts down the activity.
     */
    private BroadcastReceiver abortReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.smcore.auth.fhis.ABORT_FHIS2")) {
                Logger.info(getTag(), "Abort received!");
                // Setting the flag before the hook and finish makes every later WebView, timer and
                // bridge callback that checks isActivityDead return early.
                activityDead = true;
                onAbortReceived();
                finishActivity();
            }
        }
    };


    /**
     * Timer used to check periodically if the page has finished loading after the
     * onPageLoad event and before going to processHtml
     */
    private class PageLoadTimer extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's thread. A dead activity cancels this task so no further ticks
            // call the subclass.
            if (isActivityDead()) {
                Logger.error(getTag(), "Cancelling timer as activity is not alive");
                try {
                    PageLoadTimer.this.cancel();
                }catch (Exception e) {
                    Logger.error(getTag(), e.getMessage());
                }
                return;
            }

            // Each tick is one 300 ms period, matching the schedule in startTimer, so this counts
            // the time since the timer started.
            elapsedMillis += 300;
            boolean invokePageProcessor = false;
            // Three exits are checked in order. The first is a full load. The second is 30000 ms,
            // reached on the 100th tick. The third is no onPageStarted within 10000 ms, first true
            // on the 34th tick at 10200 ms.
            if(pageLoaded && progressComplete) {
                // stopTimer clears the flags and cancels the timer before the hook runs, so the
                // hook fires once per timer. The hook runs on the timer thread, not the UI thread.
                stopTimer();
                invokePageProcessor = true;

                Logger.info(getTag(), "Page finished loading completely");
            }
            else if(elapsedMillis >= 30000) {
                stopTimer();
                invokePageProcessor = true;

                Logger.info(getTag(), "Timer elapsed because page not loaded");
            }
            else if(elapsedMillis >= 10000 && !pageStarted) {
                stopTimer();
                invokePageProcessor = true;

                Logger.info(getTag(), "Page not started within the grace period");
            }

            if(invokePageProcessor)
                onPageFinishLoading();
        }
    }

    /**
     * Progress chrome client that tracks the progress of the webpage being loaded
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if(isActivityDead())
                return;

            // Only sets the flag; only stopTimer clears it, so a later progress below 100 does not
            // undo it.
            if(progress == 100)
                progressComplete = true;

            super.onProgressChanged(view, progress);
        }
    }

    /**
     * Web view client simply relayed the onPageLoad notifications
     */
    private class iPassWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if(isActivityDead())
                return;

            Logger.info(getTag(), "Page finished: " + url);
            super.onPageFinished(view, url);
            // The timer needs both this flag and progressComplete before it treats the page as
            // loaded.
            pageLoaded = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(isActivityDead())
                return;

            Logger.info(getTag(), "Page started : " + url);
            // startTimer runs before the flags are set because its stopTimer call clears them. In
            // the reverse order, pageStarted would be wiped and the 10 s grace check would fire.
            startTimer();
            super.onPageStarted(view, url, favicon);
            pageLoaded = false;
            pageStarted = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError sslError) {
            if(isActivityDead())
                return;

            Logger.error(getTag(), String.format("SSL Error : %s", sslError.toString()));

            // Maps the primary error: untrusted gives 5, expired gives 4, and any other error
            // gives 6.
            SslErrorPolicy.Type errorType = SslErrorPolicy.Type.INVALID;
            int errorCode = 6;
            switch(sslError.getPrimaryError()) {
                default:
                    Logger.error(getTag(), "Invalid SSL configuration found");
                    errorType = SslErrorPolicy.Type.INVALID;
                    errorCode = 6;
                    break;

                case SslError.SSL_UNTRUSTED:
                    Logger.error(getTag(), "Untrusted SSL found");
                    errorType = SslErrorPolicy.Type.UNTRUSTED;
                    errorCode = 5;
                    break;

                case SslError.SSL_EXPIRED:
                    Logger.error(getTag(), "Expired SSL certificate found");
                    errorType = SslErrorPolicy.Type.EXPIRED;
                    errorCode = 4;
                    break;
            }

            // The policy decides per ssid and error type. On refusal the load is cancelled and the
            // code goes to the subclass's failure hook.
            boolean proceed = CMPolicyManager.getInstance().shouldProcessError(ssid, errorType);
            if(proceed)
                handler.proceed();
            else {
                handler.cancel();
                Logger.error(getTag(), "cancelling the request");

                performFailedActions(errorCode);
            }
        }
    }

    /** Javascript bridge to invoke the following callbacks
     * after javascript has been executed on the page
     *  1. Action executed
     *  2. HTML parsed
     */
    private class PageScriptBridge {

        /**
         * Called by the script that executeActions substitutes for the completion placeholder.
         * This replaces the page-load timer as the end signal for that action group.
         */
        @JavascriptInterface
        public void actionsCompleted() {
            onJSScriptsFinished();
        }

        @JavascriptInterface
        public void parseHtml(final String html) {
            // The work moves to a new thread so the bridge call returns at once. A retry through
            // retrieveHTML sleeps 2 s on this new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(isActivityDead()) {
                        Logger.error(getTag(), "Activity dead!");
                        return;
                    }

                    Logger.info(getTag(),"parseHtml: " + html);
                    // The connected check comes first. A page asking to enable JavaScript is
                    // re-read at most twice (counts 0 and 1). A third such page goes to
                    // processPage and the count resets.
                    if(html != null && html.contains(getApplicationContext().getString(R.string.response_sub_string)))
                    {
                        performConnectedActions();
                    } else if (StringUtils.containsIgnoreCase(html, "enable javascript") && jsRetryCount < 2){
                        jsRetryCount++;
                        retrieveHTML();
                    }
                    else {
                        jsRetryCount = 0;
                        processPage(html);
                    }
                }
            }).start();
        }
    }

    /** Called after the activity finishes loading for any page */
    protected abstract void onPageFinishLoading();

    /** Called after all javascript has been executed on the loaded page */
    protected abstract void onJSScriptsFinished();

    /** Called after the html from the page has been retrieved through Js bridge */
    protected abstract void processPage(String html);

    /** Called after external connection has been made */
    protected abstract void performConnectedActions();

    /** Called if connection has failed */
    protected abstract void performFailedActions(int errorCode);
    /** Returns the TAG for the Subclass activity */
    protected abstract String getTag();

    /**
     * Maps page number to record in insertion order. getCurrentPageNumber and getInfo lock on this
     * map while using it.
     */
    protected final HashMap<Integer,PageRecord> pageRecords = new LinkedHashMap<>();
    /**
     * Maps page number to the probe elements clicked on that page. executeProbeActions fills it
     * and getExecutedActions serializes it.
     */
    protected Map<Integer,List<HtmlElement>> executedActions = new LinkedHashMap<>();
    /**
     * Null until the first page is recorded. It then points at the newest record added to
     * pageRecords.
     */
    protected PageRecord currentPage;


    /** Plugin runtime configuration variables **/
    protected FHISConfig config;
    protected String initialUrl;
    protected ArrayList<String> regexes = new ArrayList<String>();
    protected String action, ssid;

    private WebView webView;

    /**
     * Static, so one lock is shared by every instance. It guards creating and cancelling
     * pageTimer.
     */
    private static final Object timerLock = new Object();
    private PageLoadTimer pageTimerTask;
    private Timer pageTimer;
    /**
     * Counts consecutive re-reads of a page that asked for JavaScript. It resets when a page is
     * processed.
     */
    private int jsRetryCount = 0;
    /**
     * Set by the abort receiver and by onDestroy, and never cleared.
     */
    private boolean activityDead = false;
    private long elapsedMillis = 0;

    /**
     * These flags are set by the web clients and cleared together by stopTimer. The timer reads
     * all three to decide when a load is finished.
     */
    private boolean pageLoaded = false;
    private boolean progressComplete = false;
    private boolean pageStarted = false;


    /**
     * Callback for network status from an activity in the subclass
     */
    protected void onAmIOnComplete(TestAmIOn.INTERNET_STATUS status, int errorCode) {}

    /**
     * Called from the BroadcastReceiver when an abort intent is received
     */
    protected void onAbortReceived() {}

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhis_webview);

        // Registered before the WebView is set up and unregistered in onDestroy, so an abort can
        // arrive at any point in the activity's life.
        registerReceiver(abortReceiver, new IntentFilter("com.smcore.auth.fhis.ABORT_FHIS2"));

        webView = (WebView) findViewById(R.id.webkit);
        webView.setInitialScale(0);
        // JavaScript must be on for the bridge and for every action script run through evalJS.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebChromeClient(new ProgressChromeClient());
        webView.setWebViewClient(new iPassWebViewClient());
        // The name must match window.pageScript, which the scripts in retrieveHTML and
        // executeActions use.
        webView.addJavascriptInterface(new PageScriptBridge(), "pageScript");

        enableWebDebugging();
        // Removes cache, history, WebView databases and all cookies, so pages load with no state
        // from earlier sessions.
        clearWebData(webView);
        PlaceholderValues.init(getApplicationContext());
        // Fills ssid, config, initialUrl, action and regexes before the subclass's onCreate reads
        // initialUrl.
        readIntentExtras(getIntent());

        // Sends the task to the background, so pages load without the activity being shown.
        moveTaskToBack(true);
    }

    protected boolean isActivityDead(){
        return activityDead;
    }

    private void enableWebDebugging() {
        if(CoreUtil.isDebuggable(getApplicationContext())) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        readIntentExtras(intent);
        // Only "login" starts a re-read. It runs on a new thread because retrieveHTML sleeps for 2
        // s.
        if (action != null && action.equals("login")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    retrieveHTML();
                }
            }).start();
        } else {
            Logger.info(getTag(),"Action : ", action);
        }
    }

    /**
     * Each call overwrites every field, so an extra missing from the intent sets its field to
     * null.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            ssid = intent.getStringExtra("ssid");
            config = intent.getParcelableExtra("config");
            initialUrl = intent.getStringExtra("initialUrl");
            intent.getStringExtra("un");
            intent.getStringExtra("pwd");
            action = intent.getStringExtra("action");
            regexes = intent.getStringArrayListExtra("regexes");
        }
    }

    @Override
    protected void onDestroy() {
        activityDead = true;
        Logger.info(getTag(), "Activity destroyed!");
        unregisterReceiver(abortReceiver);
        super.onDestroy();
    }

    private void clearWebData(WebView webView) {
        webView.clearCache(true);
        webView.clearHistory();
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    private void runJavascript(String jsCode) {
        // evaluateJavascript needs API 19. Older versions run the script as a javascript: URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(jsCode, null);
        } else {
            webView.loadUrl("javascript:"+jsCode);
        }
    }
    /**
     * Delays the calling thread by the given amount of time
     * @param millis - time to wait in milliseconds
     */
    protected void delay(int millis) {
        try {
            // Blocks whichever thread calls it. An interruption is logged and the wait ends early.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Logger.error(getTag(), e.getMessage());
        }
    }

    /**
     * Loads the given url on the webpage
     */
    protected final void loadPage(final String url) {
        if(isActivityDead()) {
            Logger.error(getTag(), "Activity dead!");
            return;
        }

        // WebView calls must run on the UI thread, so the load is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    protected void startTimer() {
        try {
            // Cancelling first means each call replaces the previous timer and starts with cleared
            // flags and a zero count.
            stopTimer();
            synchronized (timerLock) {
                pageTimer = new Timer();
                pageTimerTask = new PageLoadTimer();
                // The first tick comes after 300 ms, then one every 300 ms.
                pageTimer.schedule(pageTimerTask, 300, 300);
            }
        }catch(Exception e){
            Logger.error(getTag(), e.getMessage());
        }
    }

    private void stopTimer() {
        try {
            // The flags and count are reset even when no timer exists yet.
            pageLoaded = false;
            progressComplete = false;
            pageStarted = false;
            elapsedMillis = 0;
            synchronized (timerLock) {
                if (pageTimer != null) {
                    pageTimer.cancel();
                    pageTimer.purge();
                }
            }
        } catch (Exception e) {
            Logger.error(getTag(),e.getMessage());
        }
    }

    /** the javascript entry point for all scripts to be executed in the page  **/
    protected final void evalJS(final String js) {
        if(isActivityDead()) {
            Logger.error(getTag(),"Activity dead!!");
            return;
        }

        try {
            Looper myLooper = Looper.myLooper();
            // On the main thread the script runs directly. From the timer, bridge or worker
            // threads it is posted to the UI thread.
            if (myLooper != getApplicationContext().getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runJavascript(js);
                    }
                });
            } else {
                runJavascript(js);
            }
        } catch(Exception e) {
            Logger.error(getTag(), e.getMessage());
        }
    }

    /** Loads jQuery library from assets **/
    private String loadJqueryScript() {
        InputStream is;
        try {
            is = getResources().getAssets().open("scripts/jquery-2.1.3.min.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder jqueryFile = new StringBuilder();
            String aLine;
            while ((aLine = reader.readLine()) != null) {
                jqueryFile.append(aLine).append("\n");
            }
            reader.close();
            is.close();
            return jqueryFile.toString();
        } catch (Exception e) {
            Logger.error(getTag(), e.getMessage());
        }
        return "";
    }

    /**
     * Matches the given new html to the original page
     * @return whether the pages match
     */
    PageMatch matchPage(String html, String originalHtml, List<HtmlElement> originalElements)	{
        // Both strings must be non-empty. A similarity of 1.0 matches at once, a value strictly
        // between 0.7 and 1 (for example 0.85) goes to the element comparison, and 0.7 or less
        // does not match.
        if(!StringUtils.isNullOrEmpty(html) && !StringUtils.isNullOrEmpty(originalHtml)) {
            final double similarity = StringUtils.getSimilarityPercentage(html, originalHtml);
            if (similarity == 1.0) {
                return new PageMatch(true, null);
            } else if (similarity < 1 && similarity > 0.7) {
                return compareElements(html, originalHtml, originalElements);
            }
        }
        return new PageMatch(false, null);
    }

    private PageMatch compareElements(String html, String originalHtml, List<HtmlElement> originalElements) {
        List<HtmlElement> currentElements = ElementScanner.getInteractableElements(html);
        // Without cached elements, the recorded HTML is scanned again.
        if(originalElements == null)
            originalElements = ElementScanner.getInteractableElements(originalHtml);

        // A match needs the same count and the same identifierValue at each position, in order.
        // The first difference returns false.
        if(currentElements.size() == originalElements.size()) {
            Iterator<HtmlElement> currentIter = currentElements.iterator();
            Iterator<HtmlElement> oldIter = originalElements.iterator();
            HtmlElement cForm;
            HtmlElement oForm;
            while(oldIter.hasNext() && currentIter.hasNext()) {
                cForm = currentIter.next();
                oForm = oldIter.next();
                if (!cForm.identifierValue.equals(oForm.identifierValue)) {
                    return new PageMatch(false, currentElements);
                }
            }
            return new PageMatch(true, currentElements);
        } else {
            return new PageMatch(false, currentElements);
        }
    }

    /**
     * Starts an action execution phase for the given action group for an HTML page
     */
    protected final void executeActions(FHISConfig.Actions actions) {
        // Marked before any script runs, so getActionsForPage skips this group when the page comes
        // back.
        actions.isActionExecuted = true;
        /*
            This existence of $ACTIONS_COMPLETED$ in an action means that it will inform when all scripts
            have been executed completely. Below we replace this placeholder with the exposed javascript
            callback
         */

        String js;
        boolean completionActionExists = false;
        for (FHISConfig.Action action : actions.actions) {
            js = action.action;
            if (!StringUtils.isNullOrEmpty(action.placeholder))
                js = ClickerScriptBuilder.getPlaceHolderedAction(action);

            if (action.completionAction) {
                // The placeholder becomes a call to the bridge, which lets the page report when
                // its scripts have finished.
                js = js.replace("$ACTIONS_COMPLETED$", "window.pageScript.actionsCompleted();");
                completionActionExists = true;
            }

            Logger.info(getTag(), String.format("Executing action : %s", js));
            evalJS(js);
        }

        // Without a completion callback, the page-load timer has to detect when the actions'
        // effects are over.
        if(!completionActionExists)
            startTimer();
        else
            Logger.info(getTag(), "Not starting page load timer since completion actions are present");
    }

    /**
     *  Starts an execution phase for automatically generated JSScript clickers for an HTML page.
     */
    protected final void executeProbeActions(List<HtmlElement> elements)
    {
        // Needs currentPage to be set. The timer starts before the clicks, so a click that loads
        // no new page still reaches onPageFinishLoading after the 10 s grace period.
        executedActions.put(currentPage.pageNumber, elements);
        startTimer();
        String placeHolderedJS;
        for(HtmlElement element : elements) {
            placeHolderedJS = element.clickerJs;
            Logger.info(getTag(), String.format("Element : %s, JS = %s", element.htmlElementType, element.clickerJs));

            // Elements with no clicker script are skipped.
            if(StringUtils.isNullOrEmpty(placeHolderedJS)) {
                Logger.info(getTag(), "Empty JS!");
                continue;
            }

            if(!StringUtils.isNullOrEmpty(element.placeHolderType)) {
                Logger.info(getTag(), String.format("Placeholder = %s", element.placeHolderType));
                placeHolderedJS = ClickerScriptBuilder.getPlaceHolderedAction(element);
            }
            evalJS(placeHolderedJS);
        }
    }

    /**
     * Sends an FHIS2ProbeCompleteEvent to update the calling thread for the outcome of the probe
     */
    protected void broadcastStatusEvent(boolean status, int errorCode, PageData pageData)
    {
        // An exception while creating or broadcasting the event is logged and the status is not
        // delivered.
        try
        {
            FHIS2Authenticator.FHIS2ProbeCompleteEvent configActionsCompleteEvent =
                    new FHIS2Authenticator.FHIS2ProbeCompleteEvent(errorCode, pageData, status);

            EventCenter.getInstance().broadcast(configActionsCompleteEvent);
        }
        catch(Exception e)
        {
            Logger.error(getTag(), e.getMessage());
        }
    }

    /**
     * Tells that all action actions have been completed and gathers its results
     */
    protected final void notifyActionsComplete(boolean done, int errorCode, PageData pageData)
    {
        Logger.info(getTag(), String.format("All actions complete! Connected = %s with %d errorCode", done, errorCode));

        // The event is broadcast before finishing, so listeners get the result even though the
        // activity then closes.
        broadcastStatusEvent(done, errorCode, pageData);
        finishActivity();
    }

    protected final void finishActivity() {
        // The timer stops first so no tick calls a hook on a finishing activity.
        stopTimer();
        finish();
    }

    protected final String getExecutedActions() {
        // Recorded probe clicks take priority, then the configured actions JSON. A serialization
        // failure or no config returns an empty string.
        if (executedActions != null && executedActions.size() > 0) {
            try {
                return FHISConfig.fhisConfigFromActions(executedActions);
            } catch (JSONException e) {
                Logger.error(getTag(), e.getMessage());
            }
        } else if (config != null) {
            return config.actionsJson;
        }
        return "";
    }

    /**
     * Returns the collected html and config information from the page as a PageData object to be sent to external
     * thread
     */
    protected final PageData getInfo() {
        PageData info;
        // Locks the same map as getCurrentPageNumber, so no record is added while it is being
        // read.
        synchronized(pageRecords) {
            info = new PageData();
            // The executed-actions string is stored in the url field of the result.
            info.url = getExecutedActions();
            String pageHtml;
            Set<Map.Entry<Integer, PageRecord>> entries = pageRecords.entrySet();
            for(Map.Entry<Integer, PageRecord> indexedHtml : entries) {
                // The record's url field holds the page HTML. Forms from every recorded page go
                // into one list.
                pageHtml = indexedHtml.getValue().url;
                info.actionTexts.put(indexedHtml.getKey(), pageHtml);
                info.elementTexts.addAll(ElementScanner.getForms(pageHtml));
            }
        }
        return info;
    }

    /**
     * Retrieves the html from page
     */
    protected final void retrieveHTML() {
        // Blocks the calling thread for 2 s, so it is called from the timer thread, a bridge
        // worker or the thread in onNewIntent.
        delay(2000);
        // Both scripts are posted in order, so jQuery is defined before the HTML-reading script
        // runs.
        evalJS(loadJqueryScript());

        // innerHTML leaves out the html tag itself, so the script adds it back around the content.
        evalJS("window.pageScript.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }

    /**
     * Moves the current task on activity stack to the front of activity stack
     */
    protected void moveTaskToFront() {
        Intent intent = new Intent(this, getClass());
        // REORDER_TO_FRONT brings the existing instance forward instead of starting a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Starts an async check for the network connection
     */
    protected final void testAmIOn(int timeout) {
        if(isActivityDead())
            return;

        TestAmIOn test = new TestAmIOn();
        test.registerCallback(this);
        // The result comes back through onTestAmIOnCallback, which hands it to onAmIOnComplete.
        test.testConnection(getApplicationContext(),timeout,10,true);
    }

    @Override
    public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int errorCode) {
        onAmIOnComplete(status,errorCode);
    }


}
