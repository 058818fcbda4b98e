/*
 * Drives the PRP webview for both the lookup and the login runs, and reports to PRP1Authenticator
 * only through EventCenter broadcasts. On a lookup run, page one is matched against the regexes
 * instead of being processed normally. Script completion becomes a display event, and the
 * connected or failed outcome becomes a status code.
 */
package com.sollevel.auth.prp;

import app.event.EventCenter;

import com.sollevel.auth.fhis2.FHIS2ActionActivity;
import com.sollevel.auth.fhis2.PageData;
import com.sollevel.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PRP1LoginActivity extends FHIS2ActionActivity {

    @Override
    synchronized protected void broadcastStatusEvent(boolean succeeded, int statusCode, PageData data) {
        try {
            PRP1Authenticator.WebviewStatusEvent event =
                    new PRP1Authenticator.WebviewStatusEvent(succeeded, statusCode, data);
            EventCenter.getInstance().broadcast(event);
        } catch (Exception e) {
            Logger.e(getTag(), e.getMessage());
        }
    }

    @Override
    protected String getTag() {
        return "SMC.PRP1LoginActivity";
    }

    @Override
    synchronized protected void onJSScriptsFinished() {
        Logger.i(getTag(), "Action completion received from JS!");
        moveTaskToFront();

        // displayId 1 is what LoginState forwards to the display state.
        PRP1Authenticator.WebviewDisplayEvent event = new PRP1Authenticator.WebviewDisplayEvent(
                1
        );
        EventCenter.getInstance().broadcast(event);
    }

    @Override
    synchronized protected void performConnectedActions() {
        int sqmCode;

        // 28052 means connected with no page processed yet; 28051 means success after processing.
        if (currentPage == null) {
            Logger.i(getTag(), "Connected before executing actions!");
            sqmCode = 28052;
        } else {
            Logger.i(getTag(), String.format("Connection success with %s config", config.source.toString().toLowerCase()));
            sqmCode = 28051;
        }

        notifyActionsComplete(true, sqmCode, getInfo());
    }

    @Override
    synchronized protected void performFailedActions(int statusCode) {
        Logger.i(getTag(), "Received PRP failure");
        int code;
        // Passes 27012, 27013 and 27014 through unchanged and maps any other code to 28001.
        switch (statusCode) {
            case 27012:
                code = 27012;
                break;
            case 27013:
                code = 27013;
                break;
            case 27014:
                code = 27014;
                break;
            default:
                code = 28001;
                break;
        }
        notifyActionsComplete(false, code, getInfo());
    }

    @Override
    synchronized protected void processPage(String data) {
        // Only page one of a lookup run is diverted to regex matching; all other pages go through
        // the normal processing.
        if (getCurrentPageNumber(data) == 1 && action.equals("lookup")) {
            broadcastLookupResult(data);
        } else {
            super.processPage(data);
        }
    }

    private void broadcastLookupResult(String data) {
        String result = null;
        // The first regex that finds a match anywhere in the page wins. A pattern that fails to
        // compile is logged and skipped, and with no match the result stays null.
        if (regexes != null && regexes.size() > 0) {
            for (String regex : regexes) {
                try {
                    Pattern p = Pattern.compile(regex);
                    Matcher m = p.matcher(data);

                    if (m.find()) {
                        result = regex;
                        break;
                    }
                } catch (Exception e) {
                    Logger.e(getTag(), e.getMessage());
                }
            }
        }

        PRP1Authenticator.LookupResultEvent event = new PRP1Authenticator.LookupResultEvent(result);
        EventCenter.getInstance().broadcast(event);
    }
}
