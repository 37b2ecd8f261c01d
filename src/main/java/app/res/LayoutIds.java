/*
 * Names int constants for layout resources, each literal sharing the upper half 0x7f0c, so none
 * equals a value in DrawableIds or StringIds. Like those classes it has no methods or state, and
 * the values rise down the file.
 */
package app.res;

public final class LayoutIds {

    /**
     * Lines through abc_tooltip form an unbroken run from lower half 0 to 0x1b (27), 28 values for
     * 28 names. Since these are compile-time constants, a changed value reaches callers only when
     * they are recompiled.
     */
    public static final int abc_action_bar_title_item = 0x7f0c0000;
    public static final int abc_action_bar_up_container = 0x7f0c0001;
    public static final int abc_action_menu_item_layout = 0x7f0c0002;
    public static final int abc_action_menu_layout = 0x7f0c0003;
    public static final int abc_action_mode_bar = 0x7f0c0004;
    public static final int abc_action_mode_close_item_material = 0x7f0c0005;
    public static final int abc_activity_chooser_view = 0x7f0c0006;
    public static final int abc_activity_chooser_view_list_item = 0x7f0c0007;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
    public static final int abc_alert_dialog_material = 0x7f0c0009;
    public static final int abc_alert_dialog_title_material = 0x7f0c000a;
    public static final int abc_cascading_menu_item_layout = 0x7f0c000b;
    public static final int abc_dialog_title_material = 0x7f0c000c;
    public static final int abc_expanded_menu_layout = 0x7f0c000d;
    public static final int abc_list_menu_item_checkbox = 0x7f0c000e;
    public static final int abc_list_menu_item_icon = 0x7f0c000f;
    public static final int abc_list_menu_item_layout = 0x7f0c0010;
    public static final int abc_list_menu_item_radio = 0x7f0c0011;
    public static final int abc_popup_menu_header_item_layout = 0x7f0c0012;
    public static final int abc_popup_menu_item_layout = 0x7f0c0013;
    public static final int abc_screen_content_include = 0x7f0c0014;
    public static final int abc_screen_simple = 0x7f0c0015;
    public static final int abc_screen_simple_overlay_action_mode = 0x7f0c0016;
    public static final int abc_screen_toolbar = 0x7f0c0017;
    public static final int abc_search_dropdown_item_icons_2line = 0x7f0c0018;
    public static final int abc_search_view = 0x7f0c0019;
    public static final int abc_select_dialog_material = 0x7f0c001a;
    public static final int abc_tooltip = 0x7f0c001b;
    /**
     * From here the values are sparse: 0x48 (72) follows 27, then 0xaf (175) and 0xb0 are
     * adjacent, 0xb7 (183) skips six, and 0xbc (188) skips three more after 0xb8.
     */
    public static final int custom_dialog = 0x7f0c0048;
    public static final int notification_action = 0x7f0c00af;
    public static final int notification_action_tombstone = 0x7f0c00b0;
    public static final int notification_template_custom_big = 0x7f0c00b7;
    public static final int notification_template_icon_group = 0x7f0c00b8;
    public static final int notification_template_part_chronometer = 0x7f0c00bc;
    public static final int notification_template_part_time = 0x7f0c00bd;
    /**
     * The last four values, 0xe3 through 0xe6 (227 to 230), are consecutive after a skip from 0xbd
     * (189).
     */
    public static final int select_dialog_item_material = 0x7f0c00e3;
    public static final int select_dialog_multichoice_material = 0x7f0c00e4;
    public static final int select_dialog_singlechoice_material = 0x7f0c00e5;
    public static final int support_simple_spinner_dropdown_item = 0x7f0c00e6;
}
