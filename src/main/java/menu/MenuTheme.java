/*
 * Holds one bottom-menu theme: a background and a border hex color plus twelve drawable ids for
 * the bar's fixed icons, all chosen by a theme number from 0 to 5 in the constructor.
 * BottomMenuView.applyStyle reads them through the getters and colors the bar from the two
 * strings. Themes 0 and 2 use the on-dark icons, 1 the on-light ones, 3 the on-white ones, and 4
 * and 5 the on-color ones. Field names do not describe the icons they hold, so the field notes
 * below matter when editing either class.
 */
package menu;

import w0.DrawableIds;

public class MenuTheme {

    /**
     * Stored as "#rrggbb" strings; the caller turns them into ints with Color.parseColor.
     */
    private String borderColor;
    private String backgroundColor;
    /**
     * Previous-arrow icon, default and pressed.
     */
    private int normalIconRes;
    private int pressedIconRes;
    /**
     * Next-arrow icon, default and pressed.
     */
    private int tabNormalRes;
    private int tabPressedRes;
    /**
     * Home icon; every theme gives both fields the same drawable, so home has no separate pressed
     * look.
     */
    private int iconRes;
    private int iconPressedRes;
    /**
     * Share icon; again the same drawable for both states in every theme.
     */
    private int shadowRes;
    private int shadowPressedRes;
    /**
     * dividerRes holds the refresh icon's pressed variant and labelRes its default one.
     */
    private int dividerRes;
    private int labelRes;
    /**
     * Settings icon, with the same drawable for both states in every theme.
     */
    private int badgeRes;
    private int badgePressedRes;

    public MenuTheme(int theme) {
        // Unknown themes leave both colors null and all resources 0.
        switch (theme) {
            // Mid-grey bar whose border matches the background, with on-dark icons.
            case 0:
                backgroundColor = "#5d5d5d";
                borderColor = "#5d5d5d";
                normalIconRes = DrawableIds.icon_prev_on_dark;
                pressedIconRes = DrawableIds.icon_prev_on_dark_pressed;
                tabNormalRes = DrawableIds.icon_next_on_dark;
                tabPressedRes = DrawableIds.icon_next_on_dark_pressed;
                iconRes = DrawableIds.icon_home_on_dark;
                iconPressedRes = DrawableIds.icon_home_on_dark;
                labelRes = DrawableIds.icon_refresh_on_dark;
                dividerRes = DrawableIds.icon_refresh_on_dark_pressed;
                shadowRes = DrawableIds.icon_share_on_dark;
                shadowPressedRes = DrawableIds.icon_share_on_dark;
                badgeRes = DrawableIds.icon_settings_on_dark;
                badgePressedRes = DrawableIds.icon_settings_on_dark;
                break;
            // Light grey bar with a darker #cccccc border, with on-light icons.
            case 1:
                backgroundColor = "#ededed";
                borderColor = "#cccccc";
                normalIconRes = DrawableIds.icon_prev_on_light;
                pressedIconRes = DrawableIds.icon_prev_on_light_pressed;
                tabNormalRes = DrawableIds.icon_next_on_light;
                tabPressedRes = DrawableIds.icon_next_on_light_pressed;
                iconRes = DrawableIds.icon_home_on_light;
                iconPressedRes = DrawableIds.icon_home_on_light;
                labelRes = DrawableIds.icon_refresh_on_light;
                dividerRes = DrawableIds.icon_refresh_on_light_pressed;
                shadowRes = DrawableIds.icon_share_on_light;
                shadowPressedRes = DrawableIds.icon_share_on_light;
                badgeRes = DrawableIds.icon_settings_on_light;
                badgePressedRes = DrawableIds.icon_settings_on_light;
                break;
            // Near-black bar with a matching border; same icon set as theme 0.
            case 2:
                backgroundColor = "#2d2e2f";
                borderColor = "#2d2e2f";
                normalIconRes = DrawableIds.icon_prev_on_dark;
                pressedIconRes = DrawableIds.icon_prev_on_dark_pressed;
                tabNormalRes = DrawableIds.icon_next_on_dark;
                tabPressedRes = DrawableIds.icon_next_on_dark_pressed;
                iconRes = DrawableIds.icon_home_on_dark;
                iconPressedRes = DrawableIds.icon_home_on_dark;
                labelRes = DrawableIds.icon_refresh_on_dark;
                dividerRes = DrawableIds.icon_refresh_on_dark_pressed;
                shadowRes = DrawableIds.icon_share_on_dark;
                shadowPressedRes = DrawableIds.icon_share_on_dark;
                badgeRes = DrawableIds.icon_settings_on_dark;
                badgePressedRes = DrawableIds.icon_settings_on_dark;
                break;
            // White bar with a #cccccc border, using the separate on-white icon set.
            case 3:
                backgroundColor = "#ffffff";
                borderColor = "#cccccc";
                normalIconRes = DrawableIds.icon_prev_on_white;
                pressedIconRes = DrawableIds.icon_prev_on_white_pressed;
                tabNormalRes = DrawableIds.icon_next_on_white;
                tabPressedRes = DrawableIds.icon_next_on_white_pressed;
                iconRes = DrawableIds.icon_home_on_white;
                iconPressedRes = DrawableIds.icon_home_on_white;
                labelRes = DrawableIds.icon_refresh_on_white;
                dividerRes = DrawableIds.icon_refresh_on_white_pressed;
                shadowRes = DrawableIds.icon_share_on_white;
                shadowPressedRes = DrawableIds.icon_share_on_white;
                badgeRes = DrawableIds.icon_settings_on_white;
                badgePressedRes = DrawableIds.icon_settings_on_white;
                break;
            // Themes 4 and 5 differ only in color and share the on-color icon set; both use a
            // border equal to the background.
            case 4:
                backgroundColor = "#eb8ca6";
                borderColor = "#eb8ca6";
                normalIconRes = DrawableIds.icon_prev_on_color;
                pressedIconRes = DrawableIds.icon_prev_on_color_pressed;
                tabNormalRes = DrawableIds.icon_next_on_color;
                tabPressedRes = DrawableIds.icon_next_on_color_pressed;
                iconRes = DrawableIds.icon_home_on_color;
                iconPressedRes = DrawableIds.icon_home_on_color;
                labelRes = DrawableIds.icon_refresh_on_color;
                dividerRes = DrawableIds.icon_refresh_on_color_pressed;
                shadowRes = DrawableIds.icon_share_on_color;
                shadowPressedRes = DrawableIds.icon_share_on_color;
                badgeRes = DrawableIds.icon_settings_on_color;
                badgePressedRes = DrawableIds.icon_settings_on_color;
                break;
            case 5:
                backgroundColor = "#99cbee";
                borderColor = "#99cbee";
                normalIconRes = DrawableIds.icon_prev_on_color;
                pressedIconRes = DrawableIds.icon_prev_on_color_pressed;
                tabNormalRes = DrawableIds.icon_next_on_color;
                tabPressedRes = DrawableIds.icon_next_on_color_pressed;
                iconRes = DrawableIds.icon_home_on_color;
                iconPressedRes = DrawableIds.icon_home_on_color;
                labelRes = DrawableIds.icon_refresh_on_color;
                dividerRes = DrawableIds.icon_refresh_on_color_pressed;
                shadowRes = DrawableIds.icon_share_on_color;
                shadowPressedRes = DrawableIds.icon_share_on_color;
                badgeRes = DrawableIds.icon_settings_on_color;
                badgePressedRes = DrawableIds.icon_settings_on_color;
                break;
        }
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Default share icon.
     */
    public int getShadowRes() {
        return shadowRes;
    }

    public int getShadowPressedRes() {
        return shadowPressedRes;
    }

    /**
     * Default refresh icon, not a label.
     */
    public int getLabelRes() {
        return labelRes;
    }

    /**
     * Pressed refresh icon, not a divider.
     */
    public int getDividerRes() {
        return dividerRes;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getNormalIconRes() {
        return normalIconRes;
    }

    public int getPressedIconRes() {
        return pressedIconRes;
    }

    /**
     * Settings icon, not a badge.
     */
    public int getBadgeRes() {
        return badgeRes;
    }

    public int getBadgePressedRes() {
        return badgePressedRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getIconPressedRes() {
        return iconPressedRes;
    }

    public int getTabNormalRes() {
        return tabNormalRes;
    }

    public int getTabPressedRes() {
        return tabPressedRes;
    }

}
