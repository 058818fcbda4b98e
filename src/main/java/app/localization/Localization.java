/*
 * Global holder of the active LocalizedStrings, preset to EnglishStrings by the static initializer
 * so getInstance is usable before any setInstance call.
 */
package app.localization;

public abstract class Localization {

    private static LocalizedStrings instance;

    static {
        setEnglishLocalization();
    }

    public static LocalizedStrings getInstance() {
        return instance;
    }

    public static void setEnglishLocalization() {
        instance = new EnglishStrings();
    }

    public static void setInstance(LocalizedStrings instance) {
        Localization.instance = instance;
    }
}
