package app.resources;

/** Resource ids of the app's menus. */
public final class MenuIds {
    /**
     * The menu type byte is 0x0d, unlike 0x09 for views. Menu and view ids therefore never
     * collide, even when their entry numbers match.
     */
    public static final int menu_map = 0x7f0d0001;
}
