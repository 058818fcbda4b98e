/*
 * Carries a label and four ordered text slots; label starts empty and the rest start null.
 */
package app.data;

public class Summary {
    public String label;
    public String primary;
    public String secondary;
    public String tertiary;
    public String quaternary;

    {
        label = "";
    }
}
