/*
 * Robolectric tests for category tools on the home screen. They cover hiding a category from its
 * long-press dialog, reordering from that dialog and from EagleCategoryOrderActivity, clearing
 * caches, and the ordering rules of EagleCategoryOrder. Each test opens alice's home screen
 * through Host.home and finds views by their exact visible text with the recursive find helper. It
 * presses them in sequence, then reads results from the adapters, the preferences, and the latest
 * dialog or toast. The final test also checks the private byte formatter of EagleCacheCleaner.
 */
package com.lantenex.player.eagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.player.Host;
import com.lantenex.player.activities.ChangePlaylistActivity;
import com.lantenex.player.apps.LTVApp;
import com.lantenex.player.models.CategoryModel;
import com.veldarex.player.catalog.v2.CatalogEngine;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryToolsTest {
    @Rule
    public final Host host = new Host();

    private ChangePlaylistActivity home() {
        return host.home("alice", "alice-pass");
    }

    /**
     * Each item is cast to CategoryModel, so a list holding any other type throws
     * ClassCastException.
     */
    private static List<String> names(List<?> categories) {
        List<String> names = new ArrayList<>();
        for (Object category : categories) names.add(((CategoryModel) category).getName());
        return names;
    }

    /**
     * type is an index into activity.adapters, and only that adapter's view is searched.
     */
    private static View title(ChangePlaylistActivity activity, int type, String name) {
        return find(activity.adapters.get(type).view, name);
    }

    /**
     * Depth first, a view is checked before its children, and the first TextView whose text equals
     * text exactly wins. Returns null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only the most recently shown dialog is searched, so this must run after the action that
     * opens it.
     */
    private static View inDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView(), text);
    }

    @Test
    public void hiddenCategoryLeavesTheListAndStaysHiddenAfterRecreate() {
        ChangePlaylistActivity activity = home();
        title(activity, 0, "All").performLongClick();
        // The All entry's long-press dialog offers no Hide option, unlike a regular category such
        // as News.
        assertNull(inDialog("Hide"));
        title(activity, 0, "News").performLongClick();
        inDialog("Hide").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        // The hidden list stores ids, not names: News is saved as id "1" under the key
        // invisible_live_categories plus the account name.
        assertEquals("[\"1\"]", host.prefs().getString("invisible_live_categories" + "alice", ""));
        assertEquals(Arrays.asList("1"), M3.k.hiddenLive);
        ChangePlaylistActivity reopened = host.open().get();
        // Waiting for status "cached" means the list was rebuilt from the cache with the hidden
        // ids applied.
        Host.waitFor(() -> CatalogEngine.status(reopened).equals("cached"));
        assertFalse(names(reopened.adapters.get(0).items()).contains("News"));
        assertTrue(names(reopened.adapters.get(0).items()).contains("Sports"));
    }

    @Test
    public void orderDialogMovesSavesAndResetsTheList() {
        ChangePlaylistActivity activity = home();
        title(activity, 1, "Drama").performLongClick();
        inDialog("Category order").performClick();
        // In the default order Drama sits below Action, so Move up swaps them. The three fixed
        // entries Resume to watch, All and Favorites keep indexes 0 to 2.
        inDialog("Move up").performClick();
        inDialog("Save order").performClick();
        assertEquals(Arrays.asList("Resume to watch", "All", "Favorites", "Drama", "Action"),
                names(activity.adapters.get(1).items()));
        // loadEditable returns only the reorderable part, without the fixed prefix.
        assertEquals(Arrays.asList("Drama", "Action"), names(EagleCategoryOrder.loadEditable(activity, 1)));
        title(activity, 1, "Drama").performLongClick();
        inDialog("Category order").performClick();
        // Default brings back Action then Drama, and the adapter's index 3, the first entry after
        // the prefix, is Action again.
        inDialog("Default").performClick();
        assertEquals(Arrays.asList("Action", "Drama"), names(EagleCategoryOrder.loadEditable(activity, 1)));
        assertEquals("Action", names(activity.adapters.get(1).items()).get(3));
    }

    @Test
    public void orderScreenSavesTheChosenSectionAndResortsLoadedLists() {
        ChangePlaylistActivity activity = home();
        find(activity.getWindow().getDecorView(), "Category order").performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        ActivityController<EagleCategoryOrderActivity> controller = Robolectric.buildActivity(EagleCategoryOrderActivity.class, open).setup();
        EagleCategoryOrderActivity screen = controller.get();
        find(screen.getWindow().getDecorView(), "Series").performClick();
        // The Series list loads asynchronously. Rows read position, four spaces, then name, so "2
        // Crime" is Crime at position 2.
        Host.waitFor(() -> find(screen.getWindow().getDecorView(), "2    Crime") != null);
        find(screen.getWindow().getDecorView(), "2    Crime").performClick();
        find(screen.getWindow().getDecorView(), "Move up").performClick();
        find(screen.getWindow().getDecorView(), "Save order").performClick();
        assertTrue(screen.isFinishing());
        // After saving, the already loaded LTVApp.staticItemsC is re-sorted at once, and a
        // reopened home screen shows the same order from the cache.
        assertEquals(Arrays.asList("Recently viewed", "All", "Favorites", "Crime", "Comedy"), names(LTVApp.staticItemsC));
        ChangePlaylistActivity reopened = host.open().get();
        Host.waitFor(() -> CatalogEngine.status(reopened).equals("cached"));
        assertEquals(Arrays.asList("Recently viewed", "All", "Favorites", "Crime", "Comedy"), names(reopened.adapters.get(2).items()));
    }

    @Test
    public void cleanerEmptiesBothCacheFoldersAndTellsTheImageCache() throws Exception {
        ChangePlaylistActivity activity = home();
        // This puts 1024 bytes in the internal cache and 512 in the external one, 1536 in all.
        // That is reported as "1.5 KB" because 1536 / 1024 = 1.5.
        new File(activity.getCacheDir(), "images").mkdirs();
        Files.write(new File(activity.getCacheDir(), "images/a.jpg").toPath(), new byte[1024]);
        Files.write(new File(activity.getExternalCacheDir(), "b.tmp").toPath(), new byte[512]);
        // The trims counter is read before clearing so the test can check that exactly one more is
        // counted afterwards.
        int trims = com.bumptech.glide.b.b(activity).trims;
        find(activity.getWindow().getDecorView(), "Clear cache").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Cache cleared"));
        assertEquals("Cache cleared (1.5 KB)", ShadowToast.getTextOfLatestToast());
        // The internal cache is left with no entries at all, including the images folder. The
        // external cache folder itself remains, emptied.
        assertEquals(0, activity.getCacheDir().list().length);
        assertTrue(activity.getExternalCacheDir().exists());
        assertEquals(0, activity.getExternalCacheDir().list().length);
        assertEquals(trims + 1, com.bumptech.glide.b.b(activity).trims);
    }

    @Test
    public void orderKeepsTheFixedPrefixPutsUnknownIdsLastAndIsKeptPerAccount() throws Exception {
        home();
        // resume_id, all_id and fav_id form the fixed prefix, and id 99 is not in the saved order.
        List<Object> items = new ArrayList<>(Arrays.asList(new CategoryModel("resume_id", "R"), new CategoryModel("all_id", "A"),
                new CategoryModel("fav_id", "F"), new CategoryModel("10", "Action"), new CategoryModel("99", "New"),
                new CategoryModel("11", "Drama")));
        EagleCategoryOrder.save(host.context, 1, Arrays.asList(new CategoryModel("11", "Drama"), new CategoryModel("10", "Action")));
        // apply sorts items in place. The prefix stays, saved ids follow in saved order (11 then
        // 10), and the unknown 99 goes last.
        EagleCategoryOrder.apply(host.context, 1, items);
        assertEquals(Arrays.asList("R", "A", "F", "Drama", "Action", "New"), names(items));
        // With another eagle_current_account_id, no order is saved for that account, so
        // loadEditable returns the default Action, Drama.
        host.prefs().edit().putString("eagle_current_account_id", "other").commit();
        assertEquals(Arrays.asList("Action", "Drama"), names(EagleCategoryOrder.loadEditable(host.context, 1)));
        // readableBytes is private and is reached through reflection. 1023 stays in bytes. 5242880
        // = 5 × 1024² shows one decimal as "5.0 MB", and 2147483648 = 2 × 1024³ shows two decimals
        // as "2.00 GB".
        Method readable = EagleCacheCleaner.class.getDeclaredMethod("readableBytes", long.class);
        readable.setAccessible(true);
        assertEquals("1023 B", readable.invoke(null, 1023L));
        assertEquals("5.0 MB", readable.invoke(null, 5242880L));
        assertEquals("2.00 GB", readable.invoke(null, 2147483648L));
    }
}
