/*
 * Runs a trial-and-error walk through an unknown login page: each loaded page is matched against
 * pages already seen, or recorded under a new page number with the action groups built from its
 * interactive elements, and then one action group is executed. Each ActionGroup has a cursor
 * (times run) and a step (times allowed), which together decide which group runs next and when
 * earlier pages must be replayed. Connectivity checks are tagged 1 (after a page load), 2 (after
 * the action groups run out) or 3 (after a Wi-Fi validation event), and onAmIOnComplete picks the
 * next step from that tag. The probe ends through notifyActionsComplete: success reports reason 7
 * once a page has been recorded, or 3 otherwise; failure reports 8 when the reload or check
 * retries run out.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.event.EventCenter;

import com.sollevel.auth.fhis2.html.ActionGroup;
import com.sollevel.auth.fhis2.html.ActionListBuilder;
import com.sollevel.auth.fhis2.html.ElementScanner;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.events.OMInternetValidatedEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Probes a captive portal landing page for which no known configuration exists
 * by executing the actions found on each page.
 */
public class FHIS2ProbeActivity extends BaseFHIS2Activity {
    /**
     * Time of the last check started by a validation event, used to run at most one such check per
     * 15 seconds.
     */
    private long lastAmIOnTime = 0;
    /**
     * Counts reloads of the first page when it has no usable elements; retryInitialPage stops at
     * 2.
     */
    private int initialRetries = 0;
    /**
     * Counts repeated tag-2 checks; onAmIOnComplete allows three before the probe fails.
     */
    private int amIOnRetries = 0;

    private InternetValidatedReceiver internetReceiver;

    @Override
    protected String getTag() {
        return "SMC.FHIS2ProbeActivity";
    }

    @Override
    protected void onAbortReceived() {
        // Unsubscribing first stops a late validation event from starting a check on an aborted
        // probe.
        unsubscribeInternetEvents();
        super.onAbortReceived();
    }

    private class InternetValidatedReceiver extends OMEventReceiver<OMInternetValidatedEvent> {
        @Override
        public void onEvent(OMInternetValidatedEvent event) {
            // Validation events for any other transport are ignored.
            if (event.getTransportType() == EnumTransportNetwork.TRANSPORT_NETWORK_WIFI) {
                // AmIOn() is an expensive operation. Limiting it to only once every 15 seconds
                if (System.currentTimeMillis() - lastAmIOnTime > 15000) {
                    Logger.info(getTag(), "Received NET_VALIDATED. Checking AmIOn");
                    // The time is stored before the check starts, so events that arrive while it
                    // runs are throttled too; e.g. last check at 0 ms, an event at 10000 ms is
                    // ignored, one at 16000 ms starts a new check.
                    lastAmIOnTime = System.currentTimeMillis();
                    // Tag 3 sends the result to the early-exit branch of onAmIOnComplete, not to
                    // the normal probe flow.
                    testAmIOn(3);
                }
            }
        }
    }

    @Override
    public void onAmIOnComplete(TestAmIOn.INTERNET_STATUS status, int id) {
        // A tag-3 result never drives the probe forward: if connected, it ends the probe with
        // reason 3; if not, it is dropped and the running steps go on.
        if (id == 3) {
            // Check triggered by a NET_VALIDATED event
            Logger.info(getTag(), "NET_VALIDATED AmIOn status = ", status);
            if (status == TestAmIOn.INTERNET_STATUS.CONNECTED) {
                Logger.info(getTag(), "Received NET_VALIDATED. Aborting probe");
                executedActions.clear();
                notifyActionsComplete(true, 3, getInfo());
            }
            return;
        }

        Logger.info(getTag(), "AmIOn complete. Status = ", status, " ID = ", id);

        // For tags 1 and 2, a connected result ends the probe whatever the tag.
        if (status == TestAmIOn.INTERNET_STATUS.CONNECTED) {
            performConnectedActions();
        } else if (id == 1) {
            retrieveHTML();
        } else if (id == 2) {
            // The check runs while the count is 0, 1 or 2, so after the first failed tag-2 check
            // three more delayed checks run; the fourth failure ends the probe with -1, which
            // becomes 8.
            if (amIOnRetries <= 2) {
                amIOnRetries++;
                testAmIOnAfterDelay(2);
            } else {
                Logger.info(getTag(), "All actions executed. All AmIOn attempts failed. Probe unsuccessful");
                performFailedActions(-1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both retry counters start from zero for each new probe.
        initialRetries = 0;
        amIOnRetries = 0;
        // Subscribing before the first load lets a validation event during that load end the probe
        // early.
        subscribeInternetEvents();

        Logger.info(getTag(), "Loading initial page for the first time");
        loadPage(initialUrl);
    }

    private void subscribeInternetEvents() {
        internetReceiver = new InternetValidatedReceiver();
        EventCenter.getInstance().subscribe(OMInternetValidatedEvent.class, internetReceiver);
    }

    @Override
    protected void onDestroy() {
        unsubscribeInternetEvents();
        super.onDestroy();
    }

    /**
     * Calls delay(2000) before starting the check with the given tag, giving the network time to
     * settle after a click or reload.
     */
    private void testAmIOnAfterDelay(int order) {
        delay(2000);
        testAmIOn(order);
    }

    /**
     * Replays earlier pages once more for each extra group found on a new page; e.g. a new page 3
     * with 4 groups adds 3 to the step of every group on pages 1 and 2, so a page-1 group with
     * step 1 may now run 4 times. Called before the new page's own groups are stored, so they are
     * not changed.
     */
    private void advanceActionCounts(int pageNumber, int count) {
        // Earlier pages get an extra run for each additional action set found on this page
        for(Map.Entry<Integer, PageRecord> pageRecord : pageRecords.entrySet())
            if (pageRecord.getKey() < pageNumber)
                for(ActionGroup actionRecord : pageRecord.getValue().formsById.values())
                     actionRecord.step += count-1;
    }

    /**
     * Runs the first group on the current page, in the map's iteration order, whose cursor is
     * below its step. It returns true once a group has started and false when every group has used
     * up its runs. Callers then fall back to reloadInitialPage.
     */
    private boolean executeNextActionSet() {
        ActionGroup actionRecord;

        for (Map.Entry<Integer, ActionGroup> record : currentPage.formsById.entrySet()) {
            actionRecord = record.getValue();
            if (actionRecord.cursor < actionRecord.step) {
                if(actionRecord.cursor == 0)
                    resetLaterPageCursors();

                actionRecord.cursor++;

                Logger.info(
                        getTag(),
                        "Executing action set ", record.getKey(),
                        ", Total times executed = ", actionRecord.cursor,
                        ", Actions = ", actionRecord.toString()
                );

                executeProbeActions(actionRecord.elements);

                return true;
            }
        }

        return false;
    }

    /**
     * Sets cursor to 0 on every group of every page numbered higher than the current one; steps
     * are left as they are.
     */
    private void resetLaterPageCursors() {
        for(Map.Entry<Integer, PageRecord> pageRecord : pageRecords.entrySet())
            if (pageRecord.getKey() > currentPage.pageNumber)
                for(ActionGroup actionRecord : pageRecord.getValue().formsById.values())
                    actionRecord.cursor = 0;
    }

    /**
     * Reached when the current page has no group left to run. For a later page, its cursors are
     * cleared and the first page loaded again. On the first page nothing is left to try, so a
     * tag-2 check starts the final retry countdown.
     */
    private void reloadInitialPage() {
        if(currentPage.pageNumber != 1) {
            // If it's not the initial page then reload it
            for(ActionGroup ar : currentPage.formsById.values())
                ar.cursor = 0;

            Logger.info(getTag(), "All actions reset. Loading initial page");

            loadPage(initialUrl);
        } else {
            // Initial page is already loaded; check connectivity
            testAmIOnAfterDelay(2);
        }
    }

    /**
     * Allows 2 reloads; after that the probe fails with 8, as a probe timeout does.
     */
    private void retryInitialPage() {
        // With the limit 2, the first page loads at most three times in all before the probe
        // fails.
        if(initialRetries < 2) {
            initialRetries++;
            loadPage(initialUrl);
        } else {
            Logger.info(getTag(), "Max initial retries exceeded. Failing probe");
            performFailedActions(8);
        }
    }

    /**
     * Clears the field after unsubscribing, so the second call from onDestroy after
     * onAbortReceived does nothing.
     */
    private void unsubscribeInternetEvents() {
        if (internetReceiver != null)
            EventCenter.getInstance().unsubscribe(internetReceiver);

        internetReceiver = null;
    }

    @Override
    protected void onJSScriptsFinished() {
    }

    @Override
    protected void performConnectedActions() {
        // Reason 7 means connectivity was reached after at least one page was recorded; 3 means no
        // page was recorded.
        notifyActionsComplete(true, currentPage != null ? 7 : 3, getInfo());
    }

    @Override
    protected void performFailedActions(int reason) {
        if(reason == -1)
            // -1 means all AmIOn attempts failed
            reason = 8;

        notifyActionsComplete(false, reason, getInfo());

    }

    @Override
    protected void onPageFinishLoading() {
        // if this is called, that means page is loaded
        if(currentPage == null) {
            // Nothing recorded yet, so this is the first page and it is processed right away
            // without a connectivity check.
            retrieveHTML();
        } else {
            // We already know about this page. That means re-clicking of links is not going to load it
            // Re-check AmIOn just so we know network status
            testAmIOnAfterDelay(1);
        }
    }

    @Override
    protected void processPage(String html) {
        // pageRecords is read and changed throughout, so the whole matching and recording step
        // runs under its lock.
        synchronized(pageRecords) {
            long t1, t2;
            boolean contentMatches = false;

            t1 = System.currentTimeMillis();
            // Checking the current page first tells a reload after a click apart from a move to a
            // different page.
            if(currentPage != null)
                contentMatches = matchPage(html, currentPage.url, currentPage.elements).matched;

            if(contentMatches) {
                // Ok. The element we clicked must have reloaded the page
                if(isActivityDead())
                    return;

                Logger.info(getTag(), "Page reloaded");

                // The page leaves executedActions before its next group runs.
                executedActions.remove(Integer.valueOf(currentPage.pageNumber));

                if (executeNextActionSet())
                    return;

                // Every group on this page has run its allowed times.
                reloadInitialPage();
            } else {

                int matchingPage = -1;
                if(currentPage != null) {
                    // we aren't on the first page any more. Check against the old page list
                    for (Map.Entry<Integer, PageRecord> record: pageRecords.entrySet()) {
                        contentMatches =
                                matchPage(html, record.getValue().url, record.getValue().elements).matched;

                        if(contentMatches) {
                            matchingPage = record.getKey();
                            break;
                        }
                    }

                    if(matchingPage == -1) {
                        // This must be a new page
                        matchingPage = currentPage.pageNumber + 1;

                        Logger.info(getTag(), "New page found! Page number ", matchingPage);
                    }
                } else {
                    // first page of the captive portal -> always assign 1 as the page no
                    matchingPage = 1;
                }

                t2 = System.currentTimeMillis();

                Logger.debug(getTag(), "processPage: Total time = " + (t2 - t1));

                if(isActivityDead())
                    return;

                // A number not yet in pageRecords is scanned and recorded; a known number only
                // resumes its remaining groups.
                if (!pageRecords.containsKey(matchingPage)) {
                    // check for interactable elements and save them
                    List<HtmlElement> interactableElements = new LinkedList<>(ElementScanner.getInteractableElements(html));

                    // The new page becomes current before its groups are built, so the
                    // executeNextActionSet call below runs on it.
                    currentPage = new PageRecord(matchingPage, html);
                    currentPage.elements.addAll(interactableElements);
                    pageRecords.put(matchingPage, currentPage);

                    // One ActionGroup per action set; size is how many separate sets this page
                    // offers.
                    LinkedList<ActionGroup> actionList = ActionListBuilder.createActionList(interactableElements);
                    int size = actionList.size();

                    if (size > 0) {
                        // Earlier pages get their extra runs before any of this page's groups
                        // start.
                        advanceActionCounts(matchingPage, size);

                        // keyed by position in the action list
                        for(int i=0; i<size; i++)
                            currentPage.formsById.put(i, actionList.get(i));

                        if (executeNextActionSet())
                            return;

                        reloadInitialPage();
                    } else {
                        if(matchingPage == 1) {
                            // This was the first page - Let's retry
                            currentPage = null;
                            // Clearing both makes the next load count as the first page again.
                            pageRecords.remove(matchingPage);

                            if(ElementScanner.hasMetaRefresh(html)) {
                                // No retry is counted here; the page is expected to load the next
                                // one through its meta refresh, which is then handled as a first
                                // page.
                                Logger.info(getTag(), "meta-refresh URL is present! Waiting..");
                            } else {
                                Logger.info(getTag(), "Cannot find any elements to work with! Retrying..");
                                retryInitialPage();
                            }
                            return;
                        } else {
                            // Not the first page and no actions found. Reload the original page
                            Logger.info(getTag(), "Cannot find any actions on this page. Trying to reload original page");
                            // A later page with nothing to act on is recorded with no groups, so
                            // meeting it again leads straight back to the first page.
                            reloadInitialPage();
                        }
                    }
                } else {
                    // This page is known to us. Continue with its pending actions
                    Logger.info(getTag(), "Old page matched! Page = ", matchingPage);
                    // The stored record keeps its cursors and steps, so only groups that still
                    // have runs left are tried.
                    currentPage = pageRecords.get(matchingPage);

                    if(executeNextActionSet())
                        return;

                    reloadInitialPage();
                }
            }
        }
    }
}
