/*
 * Holds the scripted steps for one login flow as a list of per-page action lists, along with where
 * the config came from and the raw actions JSON. fhisConfigFromActions turns recorded elements
 * into the per-page JSON array, and parseJson rebuilds the lists from a root array whose first
 * object holds that array under "actions". FHISConfig, Actions and Action each use Parcelable and
 * write their fields in a fixed order that their Parcel constructors read back in the same order.
 * clone copies the whole tree, so changing the copy's lists leaves the original alone.
 */
package com.sollevel.auth.fhis2;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config object. This contains all actions for a given captive portal.
 */
public class FHISConfig implements Parcelable {

    /**
     * Parcelling stores the ordinal, so reordering these values changes how existing parcels are
     * read.
     */
    public enum Source {ID, SSID, PRP}

    /**
     * One entry per page, in the order the JSON listed them.
     */
    public List<Actions> actionList = new LinkedList<Actions>();
    public Source source;
    public long blobId;
    /**
     * The "actions" array as text, kept as parsed even if reading its contents later fails.
     */
    public String actionsJson;

    public FHISConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other mixes up fields.
     */
    protected FHISConfig(Parcel in) {
        actionList = in.createTypedArrayList(Actions.CREATOR);
        blobId = in.readLong();
        actionsJson = in.readString();
        int tmpSource = in.readInt();
        // -1 stands for a null source; any other value indexes Source.values().
        source = tmpSource == -1 ? null : Source.values()[tmpSource];
    }

    public static final Creator<FHISConfig> CREATOR = new Creator<FHISConfig>() {
        @Override
        public FHISConfig createFromParcel(Parcel in) {
            return new FHISConfig(in);
        }

        @Override
        public FHISConfig[] newArray(int size) {
            return new FHISConfig[size];
        }
    };

    /**
     * Builds a JSON array with one entry per page, holding the page number and its actions.
     *
     * @param actionTexts map of page numbers to the elements to act on
     * @return {@link String} JSON string containing all actions
     * @throws JSONException
     */
    public static String fhisConfigFromActions(Map<Integer, List<HtmlElement>> actionTexts) throws JSONException {
        // final JSON output
        JSONArray jsonArray = new JSONArray();
        // A null or empty map gives "[]".
        if (actionTexts != null && actionTexts.size() > 0) {
            // override the page number
            for (Map.Entry<Integer, List<HtmlElement>> entry : actionTexts.entrySet())
                for (HtmlElement e : entry.getValue())
                    e.pageNumber = entry.getKey();

            // holder
            JSONObject paginatedJSON;
            JSONArray autoGenActionsJsonArray;
            JSONObject actionsJSON;

            // create our JSON
            for (Map.Entry<Integer, List<HtmlElement>> entry : actionTexts.entrySet()) {
                paginatedJSON = new JSONObject();

                autoGenActionsJsonArray = new JSONArray();
                // Each page object looks like
                // {"pg":1,"pgActions":[{"action":...,"placeholder":...}]}, the shape parseJson
                // expects under "actions".
                paginatedJSON.put("pg", entry.getKey());

                List<HtmlElement> elements = entry.getValue();

                HtmlElement e;

                for (int i = 0; i < elements.size(); i++) {
                    e = elements.get(i);
                    actionsJSON = new JSONObject();
                    actionsJSON.put("action", e.clickerJs);
                    // Placeholder is written only when it is not null or empty, so readers must
                    // treat it as optional.
                    if (!StringUtils.isNullOrEmpty(e.placeHolderType))
                        actionsJSON.put("placeholder", e.placeHolderType);

                    autoGenActionsJsonArray.put(actionsJSON);
                }

                paginatedJSON.put("pgActions", autoGenActionsJsonArray);
                jsonArray.put(paginatedJSON);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Parses the actions found under "actions" in the first object of the given JSON array.
     *
     * @param blobId      {@link long} identifier of the portal info
     * @param actionsJson {@link String} JSON array holding the actions
     * @param source      {@link Source} how the config was identified
     * @return FHISConfig the parsed config; without actions if parsing fails
     */
    public static FHISConfig parseJson(long blobId, String actionsJson, Source source) {
        // blobId and source are set before parsing, so even a failed parse returns them.
        FHISConfig fhisConfig = new FHISConfig();
        fhisConfig.blobId = blobId;
        fhisConfig.source = source;

        // JSONArray containing "Action"
        JSONArray jsonActionsRoot;

        // JSONArray consists of pageNumber and actions
        JSONArray jsonActionSet;

        JSONObject jsonActions;
        JSONObject jsonAction;

        Actions actions;
        Action aAction;

        try {
            JSONArray jsonData = new JSONArray(actionsJson);
            if (jsonData.length() > 0) {
                // Only the first object of the root array is read; any further objects are
                // ignored.
                jsonActionsRoot = jsonData.getJSONObject(0).getJSONArray("actions");

                if (jsonActionsRoot != null) {
                    // Root elements
                    fhisConfig.actionsJson = jsonActionsRoot.toString();

                    for (int i = 0; i < jsonActionsRoot.length(); i++) {
                        jsonActions = jsonActionsRoot.getJSONObject(i);

                        if (jsonActions != null) {
                            actions = new Actions();
                            // A missing "pg" gives page number 0, while a missing "pgActions" or
                            // "action" throws and clears the result.
                            actions.pageNumber = jsonActions.optInt("pg");
                            jsonActionSet = jsonActions.getJSONArray("pgActions");

                            for (int j = 0; j < jsonActionSet.length(); j++) {
                                jsonAction = jsonActionSet.getJSONObject(j);
                                aAction = new Action();
                                aAction.action = jsonAction.getString("action");
                                // A missing placeholder becomes an empty string, not null.
                                aAction.placeholder = jsonAction.optString("placeholder");
                                // A missing "completion" means the step is not a completion
                                // action.
                                aAction.completionAction = jsonAction.optBoolean("completion", false);
                                actions.actions.add(aAction);
                            }
                            fhisConfig.actionList.add(actions);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // On any parse error the caller gets a config with an empty actionList rather than an
            // exception.
            Logger.error("SMC.FHISConfig", e.getMessage());
            // In case of partial parsing, clear everything
            fhisConfig.actionList.clear();
        }
        return fhisConfig;
    }

    @Override
    public FHISConfig clone() {
        // Action lists are copied element by element, so the copy shares no list with this config.
        FHISConfig cloneConfig = new FHISConfig();
        cloneConfig.blobId = blobId;
        cloneConfig.actionsJson = actionsJson;

        for (Actions a : actionList)
            cloneConfig.actionList.add(a.clone());

        cloneConfig.source = source;
        return cloneConfig;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FHISConfig{" +
                "allActions=" + actionList +
                ", source=" + source +
                ", blobId=" + blobId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: actions, blobId, actionsJson, then the
        // source ordinal.
        dest.writeTypedList(actionList);
        dest.writeLong(blobId);
        dest.writeString(actionsJson);
        dest.writeInt(source == null ? -1 : source.ordinal());
    }

    public static class Actions implements Parcelable {
        public List<Action> actions = new LinkedList<Action>();
        /**
         * Runtime flag that clone does not copy, so a cloned Actions starts with it false.
         */
        public boolean isActionExecuted;
        public int pageNumber;

        public Actions() {
        }

        protected Actions(Parcel in) {
            // Reads back into a new ArrayList, using Action's class loader to build the stored
            // elements.
            in.readList(actions = new ArrayList<Action>(), Action.class.getClassLoader());
            isActionExecuted = in.readByte() != 0;
            pageNumber = in.readInt();
        }

        public static final Creator<Actions> CREATOR = new Creator<Actions>() {
            @Override
            public Actions createFromParcel(Parcel in) {
                return new Actions(in);
            }

            @Override
            public Actions[] newArray(int size) {
                return new Actions[size];
            }
        };

        @Override
        protected Actions clone() {
            // Only pageNumber and the copied actions are carried over.
            Actions action = new Actions();
            action.pageNumber = pageNumber;

            for (Action a : actions)
                action.actions.add(a.clone());

            return action;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Actions{" +
                    "actionList=" + actions +
                    ", isActionExecuted=" + isActionExecuted +
                    ", pageNumber=" + pageNumber +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must match the read order in the Parcel constructor: actions, flag byte, pageNumber.
            dest.writeList(actions);
            dest.writeByte((byte) (isActionExecuted ? 1 : 0));
            dest.writeInt(pageNumber);
        }
    }

    public static class Action implements Parcelable {
        public String action;
        public String placeholder;
        /**
         * Set from the "completion" key when parsed, false by default.
         */
        public boolean completionAction = false;

        public Action() {
        }

        /**
         * Reads action, placeholder and the flag byte in the order writeToParcel writes them.
         */
        protected Action(Parcel in) {
            action = in.readString();
            placeholder = in.readString();
            completionAction = in.readByte() != 0;
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        @Override
        protected Action clone() {
            Action newAction = new Action();
            newAction.action = action;
            newAction.placeholder = placeholder;
            newAction.completionAction = completionAction;
            return newAction;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Action{" +
                    "action=\"" + action + "\"" +
                    ", placeholder=\"" + placeholder + "\"" +
                    ", completionAction=" + completionAction +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(action);
            dest.writeString(placeholder);
            dest.writeByte((byte) (completionAction ? 1 : 0));
        }
    }
}
