/*
 * Runs configured JavaScript actions page by page. Each page's HTML is matched against earlier
 * pages to get a page number, and the first unexecuted action group for that number is run. When
 * no group is left, a connection is detected or an error occurs, an actions-complete event with
 * the collected page data and an error code is broadcast. Every finished load leads back to
 * processPage through retrieveHTML.
 */
package com.sollevel.auth.fhis2;

import android.os.Bundle;

import app.event.EventCenter;

import com.sollevel.util.Logger;

import java.util.Map;

public class FHIS2ActionActivity extends BaseFHIS2Activity
{

    /**
     * Returns the first group for this page number that has not run, or null when all have run.
     */
    private FHISConfig.Actions getActionsForPage(int pageNumber)
    {
        for (FHISConfig.Actions actions : config.actionList) {
            if (actions.pageNumber == pageNumber && !actions.isActionExecuted) {
                return actions;
            }
        }
        return null;
    }

    private void broadcastActionsComplete(final int errorCode)
    {
        final FHIS2Authenticator.FHIS2ActionsCompleteEvent configActionsCompleteEvent =
                new FHIS2Authenticator.FHIS2ActionsCompleteEvent(errorCode, getInfo());
        EventCenter.getInstance().broadcast(configActionsCompleteEvent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.info(getTag(), "Loading initial page for the first time");
        // onPageStarted starts the timer, which then begins the retrieve-and-process cycle.
        loadPage(initialUrl);
    }

    @Override
    protected String getTag() {
        return "SMC.FHIS2ActionActivity";
    }

    @Override
    protected void onPageFinishLoading() {
        retrieveHTML();
    }


    @Override
    protected void onJSScriptsFinished() {

    }

    /**
     * The first page is 1. A page matching a record takes that record's key. Otherwise it is
     * currentPage plus one, so after page 2 an unmatched page becomes 3. Only a number with no
     * record yet creates a record and moves currentPage.
     */
    protected int getCurrentPageNumber(String html) {
        int pageNumber = -1;
        synchronized (pageRecords) {
            if(currentPage != null) {
                for (Map.Entry<Integer, PageRecord> record : pageRecords.entrySet()) {
                    PageMatch match = matchPage(html, record.getValue().url, null);
                    if (match.matched) {
                        pageNumber = record.getKey();
                        break;
                    }
                }
                if(pageNumber == -1) {
                    pageNumber = currentPage.pageNumber + 1;
                }
            } else {
                pageNumber = 1;
            }

            if(!pageRecords.containsKey(pageNumber)) {
                currentPage = new PageRecord(pageNumber, html);
                pageRecords.put(pageNumber, currentPage);
            }
        }
        return pageNumber;
    }

    @Override
    protected void processPage(String html) {
        int pageNumber = getCurrentPageNumber(html);
        FHISConfig.Actions actions = getActionsForPage(pageNumber);

        Logger.info(getTag(),  String.format("Action for page %d = %s", pageNumber,
                        (actions != null ? actions.toString() : "")));

        int errorCode;
        if (actions != null) {
            executeActions(actions);
        } else {
            Logger.info(getTag(), "No further actions left to be executed");
            // No group left gives 9 for an ID-sourced config and 10 otherwise.
            errorCode = FHISConfig.Source.ID == config.source ? 9 : 10;
            broadcastActionsComplete(errorCode);
        }
    }

    @Override
    protected void performConnectedActions() {
        int errorCode;
        // A connection seen before any page was recorded gives 3. Otherwise the code is 1 for an
        // ID-sourced config and 2 for any other.
        if(currentPage == null) {
            Logger.info(getTag(),"Connected before executing actions!");
            errorCode = 3;
        } else {
            Logger.info(getTag(), String.format("Connection success with %s config", config.source.toString().toLowerCase()));
            errorCode = FHISConfig.Source.ID == config.source ? 1 : 2;
        }
        broadcastActionsComplete(errorCode);
    }

    @Override
    protected void performFailedActions(int errorCode) {
        broadcastActionsComplete(errorCode);
    }
}
