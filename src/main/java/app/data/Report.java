package app.data;

import java.util.ArrayList;

/** Common definition of a report with contacts. */
public class Report {
    /**
     * Only note and contacts have starting values; title and message start null and enabled starts
     * false.
     */
    public String title;
    public boolean enabled;
    public String message;
    public String note;
    /**
     * Starts as an empty list, never null on construction, so callers can add contacts at once.
     */
    public ArrayList<Profile> contacts = new ArrayList<>();

    {
        note = "";
    }
}
