/*
 * Maps names to int resource ids as compile-time constants, all with the prefix 0x7f0f. In the
 * Android 0xPPTTEEEE id layout that is package 0x7f and type 0x0f, so only the low 16-bit entry
 * index differs between constants. The index runs from 0x0000 on amu_ballon_gx_prefix to 0x0021 on
 * serverconfig.
 */
package app.resources;

/** Resource ids of the app's raw resource files. */
public final class StringIds {
    public static final int amu_ballon_gx_prefix = 0x7f0f0000;
    public static final int amu_basic_folder = 0x7f0f0001;
    public static final int amu_basic_placemark = 0x7f0f0002;
    public static final int amu_cdata = 0x7f0f0003;
    public static final int amu_default_balloon = 0x7f0f0004;
    public static final int amu_document_nest = 0x7f0f0005;
    public static final int amu_draw_order_ground_overlay = 0x7f0f0006;
    public static final int amu_extended_data = 0x7f0f0007;
    public static final int amu_ground_overlay = 0x7f0f0008;
    public static final int amu_ground_overlay_color = 0x7f0f0009;
    public static final int amu_inline_style = 0x7f0f000a;
    public static final int amu_multigeometry_placemarks = 0x7f0f000b;
    public static final int amu_multiple_placemarks = 0x7f0f000c;
    public static final int amu_nested_folders = 0x7f0f000d;
    public static final int amu_nested_multigeometry = 0x7f0f000e;
    public static final int amu_poly_style_boolean_alpha = 0x7f0f000f;
    public static final int amu_poly_style_boolean_numeric = 0x7f0f0010;
    public static final int amu_unknwown_folder = 0x7f0f0011;
    public static final int amu_unsupported = 0x7f0f0012;
    public static final int amu_visibility_ground_overlay = 0x7f0f0013;
    public static final int build = 0x7f0f0014;
    public static final int demeterschema = 0x7f0f0015;
    public static final int ipassbks = 0x7f0f0016;
    public static final int logback = 0x7f0f0017;
    /**
     * The entry index jumps from 0x17 on logback to 0x1b here, so 0x7f0f0018 to 0x7f0f001a match
     * no constant in this class. The 31 constants therefore cover 34 index slots and cannot be
     * walked by adding one.
     */
    public static final int omclientconfig = 0x7f0f001b;
    public static final int omconfig = 0x7f0f001c;
    public static final int open_mobile_profile = 0x7f0f001d;
    public static final int partnerconfig = 0x7f0f001e;
    public static final int places_keep = 0x7f0f001f;
    public static final int profileconfig = 0x7f0f0020;
    public static final int serverconfig = 0x7f0f0021;
}
