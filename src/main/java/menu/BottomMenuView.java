/*
 * Builds a bottom menu bar of up to eight tabs, each a LinearLayout holding an ImageView, from an
 * inflated layout. The constructor takes one of two paths from stored preferences: a numbered
 * theme, where applyStyle fills fixed slots with bundled state drawables, or a saved item list,
 * where bindItems adds a SCAN entry and bindItem loads each icon from a URL through Glide, with
 * bundled drawables kept as the failure fallback. bindViews must run first because both paths
 * index the arrays it fills. Each tab's tag holds its name, which findTab and indexOfTab match by
 * substring.
 */
package menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.garnotra.ec.utils.MyGlideModule;

import java.util.ArrayList;

import d1.Preferences;
import u2.AppSession;
import w0.DrawableIds;
import w0.IdRes;
import w0.LayoutIds;
import y1.SettingsStore;

public class BottomMenuView extends RelativeLayout {

    private Context context;

    private Preferences prefs;
    private ArrayList<MenuItem> menuItems;

    private RelativeLayout header;
    private LinearLayout[] tabViews;
    private ImageView[] iconViews;

    private MenuTheme theme;

    public BottomMenuView(Context context, int theme, String title) {
        super(context);
        this.context = context;
        this.prefs =  SettingsStore.getPreferences(context);
        // Cleared on every construction; bindItem sets it again only when it binds a
        // RECENTLY_VIEWED_ITEMS entry to a slot with an icon view.
        this.prefs.setRecentlyViewedMenuUsed(false);
        LayoutInflater.from(context).inflate(LayoutIds.view_bottom_menu, this, true);

        // Must run before either styling path, since both dereference header, divider and the tab
        // and icon arrays.
        bindViews();

        // A menu type of "style" uses the theme number passed in; any other type uses the saved
        // item list, and falls back to theme 0 when no list is stored.
        if (prefs.getMenuType().equals("style")) {
            applyStyle(theme, prefs.getBrand());
        } else {
            menuItems = prefs.getMenuItems();
            if (menuItems == null) {
                applyStyle(0, prefs.getBrand());
            } else {
                bindItems(menuItems, title);
            }
        }
    }

    /**
     * Divides each channel by 1.2 and truncates, e.g. 0x57 (87) becomes 72 (0x48), so #575757
     * darkens to #484848. Color.rgb makes the result fully opaque whatever the input alpha.
     */
    private final double darkenFactor = 1.2;
    private int darken(int color) {

        double r = Color.red(color) / darkenFactor;
        double g = Color.green(color) / darkenFactor;
        double b = Color.blue(color) / darkenFactor;

        return Color.rgb((int)r, (int)g, (int)b);
    }

    private View divider;

    private void bindViews() {
        header = findViewById(IdRes.bottom_menu_layout);
        divider = findViewById(IdRes.bottom_menu_divider);

        // Eight slots in layout order; position i here is the slot index used by applyStyle,
        // bindItem and indexOfTab.
        tabViews = new LinearLayout[] {
                findViewById(IdRes.menu_tab_1),
                findViewById(IdRes.menu_tab_2),
                findViewById(IdRes.menu_tab_3),
                findViewById(IdRes.menu_tab_4),
                findViewById(IdRes.menu_tab_5),
                findViewById(IdRes.menu_tab_6),
                findViewById(IdRes.menu_tab_7),
                findViewById(IdRes.menu_tab_8),

        };

        iconViews = new ImageView[] {
                findViewById(IdRes.menu_icon_1),
                findViewById(IdRes.menu_icon_2),
                findViewById(IdRes.menu_icon_3),
                findViewById(IdRes.menu_icon_4),
                findViewById(IdRes.menu_icon_5),
                findViewById(IdRes.menu_icon_6),
                findViewById(IdRes.menu_icon_7),
                findViewById(IdRes.menu_icon_8),
        };
    }

    /**
     * Theme mode: looks the theme up by position after MenuThemes.init(), colors header and
     * divider from its hex strings, and gives slots 0 to 4, 6 and 7 fixed tags and state
     * drawables. Slot 5 is left untouched here.
     */
    private void applyStyle(int style, String brand) {

        MenuThemes.init();
        theme = MenuThemes.getThemes()[style];

        header.setBackgroundColor(Color.parseColor(theme.getBackgroundColor()));
        divider.setBackgroundColor(Color.parseColor(theme.getBorderColor()));

        // PREVIOUS
        StateListDrawable sdPrev = new StateListDrawable();
        sdPrev.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(theme.getPressedIconRes()));
        sdPrev.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(theme.getPressedIconRes()));
        // The empty state set matches any state, so it has to be added after the pressed and
        // focused entries or it would always be picked first.
        sdPrev.addState(new int[] { }, getResources().getDrawable(theme.getNormalIconRes()));
        iconViews[0].setImageDrawable(sdPrev);
        tabViews[0].setTag("PREVIOUS");
        tabViews[0].setVisibility(VISIBLE);

        // NEXT
        StateListDrawable sdNext = new StateListDrawable();
        // NEXT takes the theme's tab* fields, which MenuTheme fills with the next-arrow icons.
        sdNext.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(theme.getTabPressedRes()));
        sdNext.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(theme.getTabPressedRes()));
        sdNext.addState(new int[] { }, getResources().getDrawable(theme.getTabNormalRes()));
        iconViews[1].setImageDrawable(sdNext);
        tabViews[1].setTag("NEXT");
        tabViews[1].setVisibility(VISIBLE);

        // HOME
        StateListDrawable sdHome = new StateListDrawable();
        // HOME takes the icon* fields, which hold the same drawable for both states.
        sdHome.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(theme.getIconPressedRes()));
        sdHome.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(theme.getIconPressedRes()));
        sdHome.addState(new int[] {}, getResources().getDrawable(theme.getIconRes()));
        iconViews[2].setImageDrawable(sdHome);
        tabViews[2].setTag("HOME");
        tabViews[2].setVisibility(VISIBLE);

        // REFRESH
        StateListDrawable sdRefresh = new StateListDrawable();
        // REFRESH draws dividerRes when pressed and labelRes otherwise; MenuTheme stores the two
        // refresh icons in those fields.
        sdRefresh.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(theme.getDividerRes()));
        sdRefresh.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(theme.getDividerRes()));
        sdRefresh.addState(new int[] {}, getResources().getDrawable(theme.getLabelRes()));
        iconViews[3].setImageDrawable(sdRefresh);
        tabViews[3].setTag("REFRESH");
        tabViews[3].setVisibility(VISIBLE);

        // SHARE
        StateListDrawable sdShare = new StateListDrawable();
        // SHARE takes the shadow* fields, which MenuTheme fills with share icons.
        sdShare.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(theme.getShadowPressedRes()));
        sdShare.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(theme.getShadowPressedRes()));
        sdShare.addState(new int[] {}, getResources().getDrawable(theme.getShadowRes()));
        iconViews[4].setImageDrawable(sdShare);
        tabViews[4].setVisibility(VISIBLE);
        tabViews[4].setTag("SHARE");

        // SCAN
        StateListDrawable sdScan = new StateListDrawable();
        // SCAN ignores the theme and shows one bundled icon in every state.
        sdScan.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(DrawableIds.icon_scan));
        sdScan.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(DrawableIds.icon_scan));
        sdScan.addState(new int[] { }, getResources().getDrawable(DrawableIds.icon_scan));
        iconViews[6].setImageDrawable(sdScan);
        tabViews[6].setTag("SCAN");
        tabViews[6].setVisibility(VISIBLE);

        // SETTINGS
        StateListDrawable sdMenu = new StateListDrawable();
        // SETTINGS takes the badge* fields, which hold the settings icon.
        sdMenu.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(theme.getBadgePressedRes()));
        sdMenu.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(theme.getBadgePressedRes()));
        sdMenu.addState(new int[] {}, getResources().getDrawable(theme.getBadgeRes()));
        iconViews[7].setImageDrawable(sdMenu);
        tabViews[7].setTag("SETTINGS");
        tabViews[7].setVisibility(VISIBLE);
    }

    /**
     * Returns the first tab whose tag contains title as a substring, or null; untagged slots are
     * skipped. Substring matching is what finds tabs bound by bindItem, whose tags carry the slot
     * index, e.g. "HOME2".
     */
    public LinearLayout findTab(String title) {

        for (LinearLayout v : tabViews) {
            if (v.getTag() != null && v.getTag().toString().contains(title)) {
                return v;
            }
        }

        return null;

    }


    /**
     * Same substring match as findTab but returns the slot position. index starts at -1 and is
     * bumped before the test, so the first tab is 0; if slot 3 holds "REFRESH3",
     * indexOfTab("REFRESH") returns 3. Returns -1 when nothing matches.
     */
    public int indexOfTab(String tag) {

        int index = -1;

        for (LinearLayout v : tabViews) {
            index++;

            if (v.getTag() != null && v.getTag().toString().contains(tag)) {
                return index;
            }

        }

        return -1;
    }

    /**
     * Binds one saved item to slot index, which must be 0 to 7, on background color col. It first
     * builds a fallback StateListDrawable from bundled icons chosen by item name and by whether
     * col counts as dark, then loads the item's icon URL; the fallback is shown only if that load
     * fails.
     */
    public void bindItem(final MenuItem item, int col, final int index) {

        String title = item.getName();

        // Appending the index keeps tags distinct per slot, e.g. "HOME" in slot 2 becomes "HOME2".
        tabViews[index].setTag(title + index);
        tabViews[index].setVisibility(VISIBLE);

        // -1 marks "no bundled icon"; names outside the chain below, such as
        // RECENTLY_VIEWED_ITEMS, keep it and get an empty fallback.
        int normalIcon = -1;
        int pressedIcon = -1;

        // Dark-or-light test on packed ARGB ints: for opaque colors (alpha 0xFF) the signed
        // comparison orders by the RGB bits. With the default #575757, 0xFF7F7F7F > 0xFF575757, so
        // on-dark icons are picked; #ffffff packs to -1, which is larger, so on-light icons are
        // picked.
        int white = Color.rgb(127, 127, 127);

        if (title.equalsIgnoreCase("PREVIOUS")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_prev_on_dark;
                pressedIcon = DrawableIds.icon_prev_on_dark_pressed;
            } else {
                normalIcon = DrawableIds.icon_prev_on_light;
                pressedIcon = DrawableIds.icon_prev_on_light_pressed;
            }
        } else if (title.equalsIgnoreCase("NEXT")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_next_on_dark;
                pressedIcon = DrawableIds.icon_next_on_dark_pressed;
            } else {
                normalIcon = DrawableIds.icon_next_on_light;
                pressedIcon = DrawableIds.icon_next_on_light_pressed;
            }
        } else if (title.equalsIgnoreCase("HOME")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_home_on_dark;
                pressedIcon = DrawableIds.icon_home_on_dark;
            } else {
                normalIcon = DrawableIds.icon_home_on_light;
                pressedIcon = DrawableIds.icon_home_on_light;
            }
        } else if (title.equalsIgnoreCase("REFRESH")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_refresh_on_dark;
                pressedIcon = DrawableIds.icon_refresh_on_dark_pressed;
            } else {
                normalIcon = DrawableIds.icon_refresh_on_light;
                pressedIcon = DrawableIds.icon_refresh_on_light_pressed;
            }
        } else if (title.equalsIgnoreCase("SHARE")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_share_on_dark;
                pressedIcon = DrawableIds.icon_share_on_dark;
            } else {
                normalIcon = DrawableIds.icon_share_on_light;
                pressedIcon = DrawableIds.icon_share_on_light;
            }
        } else if (title.equalsIgnoreCase("NOTIFICATION")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_notification_on_dark;
                pressedIcon = DrawableIds.icon_notification_on_dark;
            } else {
                normalIcon = DrawableIds.icon_notification_on_light;
                pressedIcon = DrawableIds.icon_notification_on_light;
            }
        } else if (title.equalsIgnoreCase("LIVE_SHOPPING")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_live_shopping_on_dark;
                pressedIcon = DrawableIds.icon_live_shopping_on_dark;
            } else {
                normalIcon = DrawableIds.icon_live_shopping_on_light;
                pressedIcon = DrawableIds.icon_live_shopping_on_light;
            }
        } else if (title.equalsIgnoreCase("SETTINGS")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_settings_on_dark;
                pressedIcon = DrawableIds.icon_settings_on_dark;
            } else {
                normalIcon = DrawableIds.icon_settings_on_light;
                pressedIcon = DrawableIds.icon_settings_on_light;
            }
        } else if (title.equalsIgnoreCase("SCAN")) {
            if (white > col) {
                normalIcon = DrawableIds.icon_scan;
                pressedIcon = DrawableIds.icon_scan;
            } else {
                normalIcon = DrawableIds.icon_scan;
                pressedIcon = DrawableIds.icon_scan;
            }
        }


        final StateListDrawable sd = new StateListDrawable();

        // Pressed and focused share one icon; the > 0 guard keeps the -1 sentinel away from
        // getDrawable.
        if (pressedIcon > 0) {
            sd.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(pressedIcon));
            sd.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(pressedIcon));
        }

        if (normalIcon > 0) {
            // Negated states match only when the view is neither pressed nor focused, so this
            // entry does not shadow the pressed ones regardless of order.
            sd.addState(new int[]{ -android.R.attr.state_pressed, -android.R.attr.state_focused }, getResources().getDrawable(normalIcon));
        }

        // A slot whose ImageView was not found is still tagged and shown, but gets no icon.
        if (iconViews[index] != null) {

            final ImageView iv = iconViews[index];

            String defaultUrl = null;
            // Recently viewed entry: sets the preference flag and, when AppSession reports a
            // stored product image id as non-empty, swaps the icon URL for that product's tiny
            // image under the shop URL, framed by a dark or light background with 3 px padding.
            if (title.equalsIgnoreCase("RECENTLY_VIEWED_ITEMS")) {
                prefs.setRecentlyViewedMenuUsed(true);
                String pid = prefs.getRecentProductImage();
                if (!AppSession.getInstance().isEmpty(pid)) {
                    defaultUrl = prefs.getShopUrl() + "/web/product/tiny/" + prefs.getRecentProductImage();
                }
                if (defaultUrl != null) {
                    if (white > col) {
                        iv.setBackground(getResources().getDrawable(DrawableIds.bg_recent_item_on_dark));
                    } else {
                        iv.setBackground(getResources().getDrawable(DrawableIds.bg_recent_item_on_light));
                    }
                    iv.setPadding(3, 3, 3, 3);
                }

            }

            // The product image, when set, takes precedence over the item's configured icon URL.
            String url = (defaultUrl != null ? defaultUrl : item.getIconUrl());
            final String pressedUrl = item.getPressedIconUrl();

            // Every callback casts context to Activity, so this view needs an Activity context;
            // the isFinishing checks skip touching the view once the activity is closing.
            MyGlideModule.loadBitmap(context, url, null, null, new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // Shows the bundled fallback built above, which is empty for names without
                    // bundled icons.
                    if (!((Activity)context).isFinishing()) {
                        iv.setImageDrawable(sd);
                    }

                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) { }

                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {

                    // This local sd shadows the bundled fallback, so from here on the tab shows
                    // downloaded bitmaps only.
                    final StateListDrawable sd = new StateListDrawable();

                    sd.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused}, new BitmapDrawable(getResources(), bitmap));

                    // With a pressed URL the view is updated only after the second load ends; if
                    // that fails, the tab shows the normal bitmap with no drawable for the pressed
                    // or focused state.
                    if (!pressedUrl.isEmpty()) {

                        MyGlideModule.loadBitmap(context, pressedUrl, null, null, new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                if (!((Activity)context).isFinishing()) {
                                    iv.setImageDrawable(sd);
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) { }

                            @Override
                            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                if (bitmap != null) {
                                    sd.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), bitmap));
                                    sd.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(getResources(), bitmap));
                                    if (!((Activity)context).isFinishing()) {
                                        iv.setImageDrawable(sd);
                                    }
                                }
                            }
                        });

                    } else {
                        // Without a pressed URL the same bitmap is reused for pressed and focused,
                        // so the icon does not change on touch.
                        sd.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), bitmap));
                        sd.addState(new int[] { android.R.attr.state_focused }, new BitmapDrawable(getResources(), bitmap));
                        if (!((Activity)context).isFinishing()) {
                            iv.setImageDrawable(sd);
                        }
                    }

                }

            });

        }

    }

    /**
     * Item mode: repairs the stored background color, colors header and divider, inserts the SCAN
     * item and binds at most the first eight items to slots 0 to 7 in list order.
     */
    public void bindItems(ArrayList<MenuItem> items, String title) {

        // Both a missing value and the literal string "null" fall back to #575757.
        if (prefs.getMenuBackgroundColor() == null || prefs.getMenuBackgroundColor().equals("null")) {
            prefs.setMenuBackgroundColor("#575757");
        }

        // Color.parseColor throws IllegalArgumentException on an unparseable string; the default
        // is then stored and applied, and col below is parsed from the stored value again.
        try {
            header.setBackgroundColor(Color.parseColor(prefs.getMenuBackgroundColor()));
        } catch (Exception ignored) {
            prefs.setMenuBackgroundColor("#575757");
            header.setBackgroundColor(Color.parseColor("#575757"));
        }
        int col = Color.parseColor(prefs.getMenuBackgroundColor());

        // The divider is the background darkened by darken(), e.g. #575757 gives #484848.
        int col2 = darken(col);
        divider.setBackgroundColor(col2);

        // SCAN goes just before the last item and only while a slot is free: five items become
        // six, with SCAN at index 4 and the former last item at 5. This inserts into the list
        // passed in.
        if (items.size() < 8) {
            items.add(items.size() - 1, createScanItem());
        }

        for (int idx = 0; idx < items.size(); idx++) {

            // Only eight tab slots exist, so items past index 7 are ignored.
            if (idx >= 8) {
                return;
            }
            bindItem(items.get(idx), col, idx);
        }

    }

    /**
     * Built-in entry added by bindItems; its name "SCAN" is what selects the bundled scan icon in
     * bindItem.
     */
    private MenuItem createScanItem() {
        return new MenuItem(
                "SCAN",
                20,
                true,
                "스캔",
                "",
                "", "", "",
                "", "", ""

        );
    }

}
