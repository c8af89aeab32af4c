/*
 * Checks that the host app defines every layout, view id, string, color and drawable the library's
 * screens need, and caches each id it finds in a static map keyed by name. getLayoutIds runs the
 * section loaders in turn. Each loader calls getIdentifier, which tries prefixed name variants, or
 * getSimpleIdentifier, which needs the exact name. The first missing resource throws
 * IdentifierNotFoundException, which getLayoutIds catches, logs and turns into false.
 * getResourceId reads the map and, on a miss, reruns the full check once before returning null.
 */
package com.melrerel.utils.resources;

import android.content.res.Resources;

import com.melrerel.MelrerelManager;
import com.melrerel.exceptions.IdentifierNotFoundException;
import com.melrerel.utils.Utils;

import java.util.HashMap;

/**
 * The Class ResourceUtils.
 */
public class ResourceUtils {
    /**
     * Keys are the unprefixed suffixes passed to the lookups, so "icon" maps to whichever variant
     * was found. A repeated lookup of the same suffix overwrites the entry with the same result.
     */
    static HashMap<String, Integer> layoutResources = new HashMap<String, Integer>();

    /** The Constant LAYOUT_DEFAULT_PREFIX. */
    public static final String LAYOUT_DEFAULT_PREFIX = "default";

    /** The Constant LAYOUT_CUSTOM_PREFIX. */
    public static final String LAYOUT_CUSTOM_PREFIX = "custom";

    /** The Constant LAYOUT_PREFIX. */
    public static final String LAYOUT_PREFIX = "melrerel";

    /**
     * Written by getLayoutIds and getIdentifier from the context's package name.
     * getSimpleIdentifier asks the context for the package name itself instead.
     */
    static String pkgName = "";

    /**
     * Returns true only if every lookup below resolves. Lookups stop at the first missing
     * resource, so ids found before it stay cached and later ones are never added.
     */
    public static boolean getLayoutIds() {
        pkgName = MelrerelManager.getContext().getPackageName();
        Utils.Debug("pkgName : " + pkgName);
        boolean resourcesLoaded = true;
        try {

            // This is checked before any loader, so if it is missing the whole check fails before
            // any Melrerel-specific lookup is made.
            getSimpleIdentifier("app_name", "string");

            // The call order sets which missing resource gets reported, because the first failure
            // skips every loader after it.
            loadFeedbackResources();
            loadMoreAppsResources();
            loadInboxResources();
            loadLandingPageResources();
            loadPullToRefreshResources();
            loadTagsResources();
            loadCustomPushResources();

            getIdentifier("custom_view", "layout");

        } catch (IdentifierNotFoundException e) {
            resourcesLoaded = false;
            // e.type and e.id carry the defType and the unprefixed suffix, for example "layout"
            // and "custom_view", not the prefixed name that was searched.
            Utils.Log("Melrerel layout problem. Could not find resource from type " + e.type + " named " + e.id);
            Utils.Log("Please read documentation regarding to resources requirements");
        }

        return resourcesLoaded;

    }

    private static void loadLandingPageResources() {
        getIdentifier("landing_page", "layout");

        getIdentifier("landing_page_webview", "id");
        getIdentifier("landing_page_close_icon", "id");

    }

    private static void loadTagsResources() {
        getIdentifier("tags_layout", "layout");

        getIdentifier("tagsBtn", "id");
        getIdentifier("aliasButton", "id");
        getIdentifier("attributesBtn", "id");
        getIdentifier("tags_listview", "id");
        getIdentifier("tag_progressBar", "id");
    }

    private static void loadPullToRefreshResources() {
        getIdentifier("ptr_header", "layout");

        getIdentifier("ptr_id_header", "id");
        getIdentifier("ptr_id_text", "id");
        getIdentifier("ptr_id_last_updated", "id");
        getIdentifier("ptr_id_image", "id");
        getIdentifier("ptr_id_spinner", "id");

        getSimpleIdentifier("ptr_pull_to_refresh", "string");
        getSimpleIdentifier("ptr_release_to_refresh", "string");
        getSimpleIdentifier("ptr_refreshing", "string");
        getSimpleIdentifier("ptr_last_updated", "string");
    }

    private static void loadCustomPushResources() {

        getIdentifier("custom_push", "layout");

        getIdentifier("push_subject", "id");
        getIdentifier("push_message", "id");
        getIdentifier("push_hour", "id");
        getIdentifier("push_icon", "id");
        getIdentifier("push_image", "id");

    }

    /**
     * Most names here may carry a prefix, but separator, feedback_button, moreapps_button, pressed
     * and inbox_buttons must exist under exactly those names.
     */
    private static void loadInboxResources() {

        getIdentifier("inbox_message", "layout");

        getIdentifier("inbox_message_progress_bar", "id");

        getIdentifier("inbox_message_error_message", "id");

        getIdentifier("inbox_message_webview", "id");

        getIdentifier("inbox_message_close_icon", "id");

        getIdentifier("inbox_message_footer", "id");

        getSimpleIdentifier("separator", "id");

        getSimpleIdentifier("feedback_button", "id");

        getSimpleIdentifier("moreapps_button", "id");

        getSimpleIdentifier("pressed", "color");

        getIdentifier("inbox_layout", "layout");

        getIdentifier("inbox_list", "id");

        getIdentifier("delete_button", "id");

        getIdentifier("inbox_title", "id");

        getIdentifier("inbox_list_item_view", "layout");

        getSimpleIdentifier("inbox_buttons", "id");

        getIdentifier("inbox_message_date", "id");

        getIdentifier("inbox_message_title", "id");

        getIdentifier("inbox_message_description", "id");
        getIdentifier("inbox_message_layout", "id");

        getIdentifier("inbox_message_read_color", "color");
        getIdentifier("inbox_message_read_backgound_color", "color");
        getIdentifier("inbox_message_content_read_color", "color");

        getIdentifier("inbox_message_unread_color", "color");
        getIdentifier("inbox_message_unread_backgound_color", "color");
        getIdentifier("inbox_message_content_unread_color", "color");

        getIdentifier("inbox_message_pressed_color", "color");
        getIdentifier("inbox_message_pressed_backgound_color", "color");
        getIdentifier("inbox_message_content_pressed_color", "color");

        getIdentifier("empty_inbox", "id");

        // Resolved through the four variants, from melrerel_custom_icon through ic_icon, in the
        // app's drawables.
        getIdentifier("icon", "drawable");
    }

    private static void loadFeedbackResources() {

        getIdentifier("feedback_layout", "layout");

        getIdentifier("feedback_progress_bar", "id");

        getIdentifier("feedback_webview", "id");

        getIdentifier("feedback_error_message", "id");

    }

    private static void loadMoreAppsResources() {

        getIdentifier("moreapps_layout", "layout");

        getIdentifier("moreapps_progress_bar", "id");

        getIdentifier("moreapps_webview", "id");

        getIdentifier("moreapps_error_message", "id");

    }

    /**
     * Resources.getIdentifier returns 0 when no resource matches, and that case becomes the
     * exception. On success the id is cached under the exact name that was looked up.
     */
    private static int getSimpleIdentifier(String suffix, String defType) throws IdentifierNotFoundException {

        Resources res = MelrerelManager.getContext().getResources();

        /*
         * Looks for an identifier named exactly as the given name, without any prefix, of the given resource type in the
         * application package
         */

        int identifier = res.getIdentifier(suffix, defType, MelrerelManager.getContext().getPackageName());

        if (identifier == 0) {

            throw new IdentifierNotFoundException("Identifier not found", defType, suffix);
        }

        layoutResources.put(suffix, identifier);

        return identifier;

    }

    /**
     * Looks up a name under four variants in a fixed order, and the first nonzero id wins. For
     * "icon" the order is melrerel_custom_icon, melrerel_default_icon, appoxeeicon, then ic_icon.
     * Because the custom name is tried first, an app resource with the custom prefix takes the
     * place of the default one.
     */
    private static int getIdentifier(String suffix, String defType) throws IdentifierNotFoundException {
        String defaultName = "melrerel_default_" + suffix;
        String customName = "melrerel_custom_" + suffix;
        // No underscore is added, so "tagsBtn" becomes "melrereltagsBtn" and "icon" becomes
        // "melrerelicon".
        String shortName = "melrerel" + suffix;
        String icName = "ic_" + suffix;
        Resources res = MelrerelManager.getContext().getResources();

        pkgName = MelrerelManager.getContext().getPackageName();
        // Tries the custom, default, short and "ic_" prefixed names in turn
        int identifier = res.getIdentifier(customName, defType, pkgName);

        if (identifier == 0) {
            identifier = res.getIdentifier(defaultName, defType, pkgName);

        }
        if (identifier == 0) {
            identifier = res.getIdentifier(shortName, defType, pkgName);

        }
        if (identifier == 0) {
            identifier = res.getIdentifier(icName, defType, pkgName);

        }
        // It throws only after all four variants have returned 0, so any one of them being present
        // is enough.
        if (identifier == 0) {
            throw new IdentifierNotFoundException("Identifier not found", defType, suffix);

        }

        // The id is cached under the suffix, not the matched name. For example,
        // getResourceId("tagsBtn") returns the id of melrerel_custom_tagsBtn if that exists,
        // otherwise melrerel_default_tagsBtn, and so on.
        layoutResources.put(suffix, identifier);

        return identifier;

    }

    /**
     * Returns null when the name is not one the loaders look up, or when the check fails before
     * reaching it. Each such miss reruns getLayoutIds, so repeated calls for an unknown name
     * rescan every resource each time.
     */
    public static Integer getResourceId(String name) {
        Integer resId = null;
        if (layoutResources.containsKey(name) && (layoutResources.get(name) != null)) {
            resId = layoutResources.get(name);
        } else {
            // The boolean result is ignored here. A failed check still leaves whatever ids it
            // resolved before the failure in the map, and the second lookup below reads those.
            getLayoutIds();
            if (layoutResources.containsKey(name) && (layoutResources.get(name) != null)) {
                resId = layoutResources.get(name);
            }

        }

        return resId;
    }

}
