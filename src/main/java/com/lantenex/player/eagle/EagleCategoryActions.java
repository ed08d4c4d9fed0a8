/*
 * Adds a long-press menu to a category title that can hide the category or open a dialog for
 * reordering categories of the same content type (0 live, 1 movies, any other value series).
 * Hiding appends the category id to a JSON array in the "PREF" shared preferences, then strips the
 * category from the caller's adapter list and passes the new id list to reflected static methods
 * before recreating the activity. The reorder dialog edits a list loaded through
 * EagleCategoryOrder, using touch drag or a remote-control pick-and-move mode depending on
 * isTouchPhone. Save or reset writes through EagleCategoryOrder and reapplies the order to the
 * caller's adapter. That adapter's type is never named: its list is read from field "e" and its
 * refresh is triggered through method "d", both by reflection.
 */
package com.lantenex.player.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/** Long-press category menu with hide and reorder actions. */
public final class EagleCategoryActions {
    /**
     * Accent colour for borders, primary fills and titles; BLUE_LIGHT serves as the focused and
     * pressed fill and the highlight stroke, and PANEL is the dark fill of secondary buttons, the
     * control column and the restyled alert.
     */
    private static final int BLUE = Color.rgb(32, 184, 194);
    private static final int BLUE_LIGHT = Color.rgb(200, 248, 250);
    private static final int PANEL = Color.rgb(11, 45, 53);

    /**
     * Holds only static helpers, so the constructor is private.
     */
    private EagleCategoryActions() {}

    /** Binds long-press hide/order actions to a visible category title view. */
    public static void bind(View titleView, final Context ctx, final int type,
            final Object categoryModel, final Object adapter) {
        // Nothing is bound when any argument is null, so a title bound with missing data has no
        // long-press action at all.
        if (titleView == null || ctx == null || categoryModel == null || adapter == null) return;
        titleView.setLongClickable(true);
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // Only a Context that is itself an Activity is used; any other Context yields
                // null, and the listener then returns false so the long press is not consumed and
                // reaches other handlers.
                Activity activity = activity(ctx);
                if (activity == null || activity.isFinishing()) return false;
                showMenu(activity, type, categoryModel, adapter);
                return true;
            }
        });
    }

    /**
     * Builds the small action menu: the category name as title, a row with Hide (only for
     * non-fixed categories) and Order, and a Cancel button below; each action dismisses this
     * dialog before opening the next one.
     */
    private static void showMenu(final Activity activity, final int type,
            final Object category, final Object adapter) {
        final Words w = Words.from(activity);
        // A category in the fixed prefix of the adapter list gets no Hide button; only Order and
        // Cancel are offered.
        final boolean fixed = isFixed(activity, type, category, adapter);
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 14), dp(activity, 20), dp(activity, 16));
        // A drawable resource looked up by name is used when the package has one; getIdentifier
        // returns 0 when it is missing, and a drawn rounded box is used instead.
        int eagleCardBg = activity.getResources().getIdentifier("subscription_card_bg", "drawable", activity.getPackageName());
        if (eagleCardBg != 0) root.setBackgroundResource(eagleCardBg);
        else root.setBackground(box(activity, Color.rgb(11, 11, 11), BLUE, 18, 2));

        TextView title = text(activity, EagleCategoryOrder.name(category), 20, BLUE_LIGHT, true);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The title gets a fixed 58 dp height and is cut to two
        // lines with an ellipsis.
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 58)));

        View divider = new View(activity);
        divider.setBackgroundColor(PANEL);
        // Keeps the divider at least 1 px tall on screens where dp(1) would round to 0.
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(activity, 1)));
        dividerLp.setMargins(0, 0, 0, dp(activity, 12));
        root.addView(divider, dividerLp);

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54)));

        // With Hide present the row is split by weights 1 and 1.25, so Order takes about
        // 1.25/2.25, roughly 56 % of the width, and the two 6 dp margins leave a 12 dp gap between
        // the buttons.
        if (!fixed) {
            Button hide = eagleDialogButton(activity, w.hide, false);
            hide.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    d.dismiss();
                    confirmHide(activity, type, category, adapter, w);
                }
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            p.setMargins(0, 0, dp(activity, 6), 0);
            row.addView(hide, p);
        }

        Button order = eagleDialogButton(activity, w.order, true);
        order.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                d.dismiss();
                showOrder(activity, type, adapter, EagleCategoryOrder.id(category), w);
            }
        });
        // When fixed, Order is alone in the row, so its weight is 1 and it gets no left margin.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, fixed ? 1 : 1.25f);
        p.setMargins(fixed ? 0 : dp(activity, 6), 0, 0, 0);
        row.addView(order, p);

        Button cancel = eagleDialogButton(activity, w.cancel, false);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(dp(activity, 160), dp(activity, 46));
        cancelLp.gravity = Gravity.CENTER;
        cancelLp.setMargins(0, dp(activity, 12), 0, 0);
        root.addView(cancel, cancelLp);

        // The window is adjusted after show(), when the dialog window has been created; a
        // transparent window background lets the rounded root background show, and 0.72 dims the
        // activity behind.
        d.setContentView(root);
        d.show();
        Window win = d.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams wp = win.getAttributes();
            wp.dimAmount = .72f;
            win.setAttributes(wp);
            // The menu is 62 % of the screen width, for example round(1080 × 0.62) = 670 px on a
            // 1080 px wide screen, with height wrapping the content.
            int menuWidth = Math.round(activity.getResources().getDisplayMetrics().widthPixels * .62f);
            win.setLayout(menuWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // Starts with focus on Order so a remote-control OK press opens the reorder dialog
        // directly.
        order.requestFocus();
    }

    /**
     * Asks for confirmation before hiding; on success the activity is recreated so every screen
     * rebuilds from the stored hidden list, and on failure only a toast is shown.
     */
    private static void confirmHide(final Activity activity, final int type,
            final Object category, final Object adapter, final Words w) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(w.hide)
                .setMessage(w.hideQuestion + "\n" + EagleCategoryOrder.name(category))
                .setNegativeButton(w.cancel, null)
                .setPositiveButton(w.hide, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (hide(activity, type, category, adapter)) {
                            Toast.makeText(activity, w.hidden, Toast.LENGTH_SHORT).show();
                            activity.recreate();
                        } else {
                            Toast.makeText(activity, w.failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).create();
        // Styling runs in the show listener because the alert's message view and buttons are only
        // available once the dialog is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                styleAlert((AlertDialog) dialog);
            }
        });
        dialog.show();
    }

    /**
     * Returns true only if the hidden list was committed to preferences; every reflection or
     * preference failure is caught and reported as false, and the bound adapter and reflected
     * cache calls run only after the commit succeeded.
     */
    private static boolean hide(Activity activity, int type, Object category, Object adapter) {
        String id = EagleCategoryOrder.id(category);
        // A category with an empty id cannot be recorded, so it is refused before any store is
        // created.
        if (id.isEmpty()) return false;
        try {
            Object store = newStore(activity);
            // Store getter for the hidden ids of this content type
            String method = type == EagleCategoryOrder.LIVE ? "i" : (type == EagleCategoryOrder.MOVIES ? "k" : "j");
            Object raw = store.getClass().getMethod(method).invoke(store);
            // The returned value is copied into a new list when it is a List, so the store's own
            // list is not modified here; any other result starts an empty list.
            List<Object> current = raw instanceof List ? new ArrayList<Object>((List<?>) raw) : new ArrayList<Object>();
            boolean exists = false;
            // The id is added only if no entry already matches it ignoring case, so hiding twice
            // leaves one entry.
            for (Object o : current) if (id.equalsIgnoreCase(String.valueOf(o))) { exists = true; break; }
            if (!exists) current.add(id);

            // The result of the store's "M" method is appended to the key; for type 1 with a
            // result of "2" the key is "invisible_vod_categories2".
            String profile = String.valueOf(store.getClass().getMethod("M").invoke(store));
            String key = type == EagleCategoryOrder.LIVE ? "invisible_live_categories" :
                    (type == EagleCategoryOrder.MOVIES ? "invisible_vod_categories" : "invisible_series_categories");
            JSONArray array = new JSONArray();
            for (Object o : current) array.put(String.valueOf(o));
            // commit() writes synchronously and reports failure, so a failed write makes the whole
            // hide report failure before the adapter is touched.
            if (!activity.getSharedPreferences("PREF", Context.MODE_PRIVATE)
                    .edit().putString(key + profile, array.toString()).commit()) return false;

            // The loop runs from the end so removing an entry does not shift entries not yet
            // checked; every entry whose id matches ignoring case is removed, then the adapter is
            // notified once.
            List<Object> list = adapterList(adapter);
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i--)
                    if (id.equalsIgnoreCase(EagleCategoryOrder.id(list.get(i)))) list.remove(i);
                notifyAdapter(adapter);
            }
            // The full hidden id list, not just the new id, is passed on, along with the activity
            // and type.
            rebuildNativeCache(activity, type, current);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * newId selects the row that starts highlighted; the items list is created once and only
     * changed in place, because the adapter and every button listener hold the same list object.
     */
    private static void showOrder(final Activity activity, final int type,
            final Object adapter, String newId, final Words w) {
        // When nothing can be edited only a toast is shown and no dialog is built.
        final ArrayList<Object> items = EagleCategoryOrder.loadEditable(activity, type);
        if (items.isEmpty()) {
            Toast.makeText(activity, w.empty, Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 18));
        root.setBackground(box(activity, Color.rgb(8, 8, 8), BLUE, 18, 2));
        TextView titleView = text(activity, w.order + " - " + w.type(type), 24, BLUE_LIGHT, true);
        titleView.setGravity(Gravity.CENTER);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 58)));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        final ListView list = new ListView(activity);
        list.setDividerHeight(dp(activity, 7));
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollBarEnabled(true);
        list.setItemsCanFocus(true);
        // Rows are buttons that take focus themselves, so the list passes focus to its children
        // instead of drawing its own selector, which is made transparent.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        final OrderAdapter orderAdapter = new OrderAdapter(activity, items);
        // The adapter needs the ListView for scrolling and focus; the status view and words are
        // attached just before show, before any row exists.
        orderAdapter.list = list;
        list.setAdapter(orderAdapter);
        LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        listLp.setMargins(0, 0, dp(activity, 15), 0);
        body.addView(list, listLp);

        LinearLayout controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        controls.setBackground(box(activity, PANEL, BLUE, 14, 1));
        body.addView(controls, new LinearLayout.LayoutParams(dp(activity, 270), -1));

        // Touch devices see the drag hint and remote-control devices the selection hint, each
        // replaced by the position text once updateStatus runs.
        final TextView status = text(activity, isTouchPhone(activity) ? w.dragHint : w.selectHint, 16, Color.LTGRAY, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(activity, 8), dp(activity, 6), dp(activity, 8), dp(activity, 6));
        controls.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // An id not found in the list, or null, falls back to the first row.
        int selected = indexOf(items, newId);
        orderAdapter.selected = selected >= 0 ? selected : 0;
        updateStatus(status, orderAdapter, w);

        Button up = button(activity, w.up, false, 17);
        up.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { move(list, orderAdapter, -1, status, w); }
        });
        controls.addView(up, controlParams(activity));

        Button down = button(activity, w.down, false, 17);
        down.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { move(list, orderAdapter, 1, status, w); }
        });
        controls.addView(down, controlParams(activity));

        Button save = button(activity, w.save, true, 17);
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Save writes the edited order, then reorders the caller's adapter list through
                // EagleCategoryOrder.apply and notifies it, so the screen behind changes without a
                // reload.
                EagleCategoryOrder.save(activity, type, items);
                refreshBoundAdapter(activity, type, adapter);
                Toast.makeText(activity, w.saved, Toast.LENGTH_SHORT).show();
                d.dismiss();
            }
        });
        controls.addView(save, controlParams(activity));

        Button restoreDefault = button(activity, defaultLabel(activity), false, 17);
        restoreDefault.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reset clears the stored order, reloads the editable list and copies it into the
                // same items object, because the adapter and the Save listener still refer to that
                // object.
                EagleCategoryOrder.reset(activity, type);
                ArrayList<Object> reloaded = EagleCategoryOrder.loadEditable(activity, type);
                items.clear(); items.addAll(reloaded);
                // An empty reloaded list leaves no valid selection, so selected becomes -1, which
                // move and updateStatus both reject; pick-and-move mode is cancelled.
                orderAdapter.selected = items.isEmpty() ? -1 : 0;
                orderAdapter.tvMoving = false;
                orderAdapter.notifyDataSetChanged();
                // The caller's adapter list is rebuilt to match the reloaded order while its fixed
                // prefix stays in place.
                restoreBoundAdapter(activity, type, adapter, items);
                if (items.isEmpty()) status.setText(w.empty);
                else { list.setSelection(0); updateStatus(status, orderAdapter, w); orderAdapter.focusSelected(); }
                Toast.makeText(activity, defaultRestoredLabel(activity), Toast.LENGTH_SHORT).show();
            }
        });
        controls.addView(restoreDefault, controlParams(activity));

        Button cancel = button(activity, w.cancel, false, 17);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        controls.addView(cancel, controlParams(activity));

        if (isTouchPhone(activity)) installDrag(list, orderAdapter, status, w);
        orderAdapter.status = status;
        orderAdapter.words = w;
        d.setContentView(root);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams wp = window.getAttributes();
            wp.dimAmount = .78f;
            window.setAttributes(wp);
        }
        // Sizing and initial focus wait until the dialog is shown, when the list can scroll to the
        // starting row and its child views can take focus.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                Window shownWindow = d.getWindow();
                if (shownWindow != null) {
                    // The dialog covers 86 % by 84 % of the screen; on a 1920 × 1080 screen that
                    // is 1651 × 907 px.
                    shownWindow.setLayout(Math.round(activity.getResources().getDisplayMetrics().widthPixels * .86f),
                            Math.round(activity.getResources().getDisplayMetrics().heightPixels * .84f));
                }
                list.setSelection(orderAdapter.selected);
                orderAdapter.focusSelected();
            }
        });
        d.show();
    }

    private static void installDrag(final ListView list, final OrderAdapter adapter,
            final TextView status, final Words w) {
        final int touchSlop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
        list.setOnTouchListener(new View.OnTouchListener() {
            private float downY;
            private boolean dragging;
            private int from = -1;

            @Override public boolean onTouch(View v, MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    from = list.pointToPosition((int) e.getX(), (int) e.getY());
                    downY = e.getY();
                    dragging = false;
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE && from != -1) {
                    if (!dragging && Math.abs(e.getY() - downY) >= touchSlop) dragging = true;
                    if (!dragging) return false;
                    int to = list.pointToPosition((int) e.getX(), (int) e.getY());
                    if (to != -1 && to != from && to >= 0 && to < adapter.items.size()) {
                        Object item = adapter.items.remove(from);
                        adapter.items.add(to, item);
                        from = to;
                        adapter.selected = to;
                        adapter.notifyDataSetChanged();
                        updateStatus(status, adapter, w);
                        list.smoothScrollToPosition(to);
                    }
                    return true;
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    boolean wasDragging = dragging;
                    dragging = false;
                    from = -1;
                    return wasDragging;
                }
                return dragging;
            }
        });
    }

    /**
     * Swaps the selected item with its neighbour (delta -1 up, +1 down) and keeps the selection on
     * the moved item; with selected 3 and delta -1 items 3 and 2 swap and selected becomes 2.
     */
    private static void move(ListView list, OrderAdapter adapter, int delta, TextView status, Words w) {
        int target = adapter.selected + delta;
        // Does nothing when there is no selection or the target would leave the list, such as
        // moving up from row 0 or down from the last row.
        if (adapter.selected < 0 || target < 0 || target >= adapter.items.size()) return;
        Collections.swap(adapter.items, adapter.selected, target);
        adapter.selected = target;
        adapter.notifyDataSetChanged();
        list.setSelection(target);
        updateStatus(status, adapter, w);
        // In remote pick-and-move mode the rebuilt row under the moved item gets focus again, so
        // repeated D-pad presses keep moving the same item.
        if (adapter.tvMoving) adapter.focusSelected();
    }

    /**
     * Shows a one-based position, the total, the category name and a hint; with selected 2 of 12
     * items the first line reads "3 / 12".
     */
    private static void updateStatus(TextView status, OrderAdapter adapter, Words w) {
        // Skips the update when the status view is not attached yet or the selection is out of
        // range, for example -1 after a reset to an empty list.
        if (status == null || adapter.selected < 0 || adapter.selected >= adapter.items.size()) return;
        // On non-touch devices the last line switches to the arrow and OK hint while an item is
        // being moved.
        status.setText((adapter.selected + 1) + " / " + adapter.items.size() + "\n"
                + EagleCategoryOrder.name(adapter.items.get(adapter.selected)) + "\n"
                + (isTouchPhone(status.getContext()) ? w.dragHint
                : (adapter.tvMoving ? "▲  ▼   •   OK" : w.selectHint)));
    }

    /**
     * Reorders the caller's list in place using the stored order and notifies it; any reflection
     * or ordering failure is swallowed, leaving the screen as it was.
     */
    private static void refreshBoundAdapter(Context context, int type, Object adapter) {
        try {
            List<Object> list = adapterList(adapter);
            if (list != null) EagleCategoryOrder.apply(context, type, list);
            notifyAdapter(adapter);
        } catch (Throwable ignored) {}
    }

    /**
     * Rebuilds the caller's list so that entries after the fixed prefix follow the given order,
     * matched by id ignoring case; entries that are not in the order keep their relative order at
     * the end.
     */
    private static void restoreBoundAdapter(Context context, int type, Object adapter, List<Object> order) {
        try {
            List<Object> list = adapterList(adapter);
            if (list == null) return;
            // The fixed count is capped at the list size so a short list keeps all its entries as
            // the prefix.
            int fixed = Math.min(EagleCategoryOrder.fixedCount(context, type), list.size());
            ArrayList<Object> sortable = new ArrayList<Object>();
            for (int i = fixed; i < list.size(); i++) sortable.add(list.get(i));
            ArrayList<Object> ordered = new ArrayList<Object>();
            // Each wanted id takes the first remaining matching entry, so duplicates in the
            // caller's list are consumed one per wanted id.
            for (Object wanted : order) {
                String id = EagleCategoryOrder.id(wanted);
                for (int i = 0; i < sortable.size(); i++)
                    if (id.equalsIgnoreCase(EagleCategoryOrder.id(sortable.get(i)))) {
                        ordered.add(sortable.remove(i));
                        break;
                    }
            }
            // For a list A, B | C, D, E with fixed 2 and order E, C, ordered becomes E, C, D, and
            // the list is cut back to A, B and refilled as A, B, E, C, D.
            ordered.addAll(sortable);
            while (list.size() > fixed) list.remove(list.size() - 1);
            list.addAll(ordered);
            notifyAdapter(adapter);
        } catch (Throwable ignored) {}
    }

    /**
     * A category counts as fixed when it sits within the first fixedCount entries of the caller's
     * list; the lookup uses equals, and a missing list, an absent category or any exception means
     * not fixed.
     */
    private static boolean isFixed(Context context, int type, Object category, Object adapter) {
        try {
            List<Object> list = adapterList(adapter);
            int index = list == null ? -1 : list.indexOf(category);
            return index >= 0 && index < EagleCategoryOrder.fixedCount(context, type);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Reads the bound adapter's backing list by reflection. */
    @SuppressWarnings("unchecked")
    private static List<Object> adapterList(Object adapter) throws Exception {
        // getDeclaredField looks only at the adapter's own runtime class, not its superclasses,
        // and throws when there is no field named "e"; callers catch that.
        java.lang.reflect.Field f = adapter.getClass().getDeclaredField("e");
        f.setAccessible(true);
        Object list = f.get(adapter);
        // A value that is not a List gives null, which every caller treats as nothing to update.
        return list instanceof List ? (List<Object>) list : null;
    }

    /**
     * Invokes a public no-argument method named "d" on the caller's adapter; any failure is
     * ignored.
     */
    private static void notifyAdapter(Object adapter) {
        try { adapter.getClass().getMethod("d").invoke(adapter); } catch (Throwable ignored) {}
    }

    /**
     * Passes the updated id list to static methods of "M3.k" chosen by type; every lookup or
     * invocation failure is ignored, so hiding still reports success.
     */
    private static void rebuildNativeCache(Activity activity, int type, List<Object> updated) {
        try {
            Class<?> cacheClass = Class.forName("M3.k");
            // Type 0 calls "a" with the Context first and the list second.
            if (type == EagleCategoryOrder.LIVE) cacheClass.getMethod("a", Context.class, List.class).invoke(null, activity, updated);
            else {
                // The other types call "c" for type 1 and "b" otherwise with the list first; the
                // activity must be an instance of "g.i", otherwise invoke throws and the error is
                // swallowed.
                Class<?> activityClass = Class.forName("g.i");
                String method = type == EagleCategoryOrder.MOVIES ? "c" : "b";
                cacheClass.getMethod(method, List.class, activityClass).invoke(null, updated, activity);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Creates a new "P3.s" through its public constructor taking a Context on every hide; any
     * failure propagates to hide, which reports false.
     */
    private static Object newStore(Context context) throws Exception {
        return Class.forName("P3.s").getConstructor(Context.class).newInstance(context);
    }

    /**
     * Returns the first index whose id matches ignoring case, or -1 for a null id or no match.
     */
    private static int indexOf(List<Object> list, String id) {
        if (id == null) return -1;
        for (int i = 0; i < list.size(); i++)
            if (id.equalsIgnoreCase(EagleCategoryOrder.id(list.get(i)))) return i;
        return -1;
    }

    private static Activity activity(Context context) {
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Decides between touch drag and remote-control mode; a stored device type wins over
     * detection, and any failure counts as a non-touch device.
     */
    private static boolean isTouchPhone(Context context) {
        try {
            // "tv" or "amazon" in the "device_type" preference forces remote mode and "mobile"
            // forces touch mode; an empty or unknown value falls through to detection.
            String userType = context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString("device_type", "");
            if ("tv".equalsIgnoreCase(userType) || "amazon".equalsIgnoreCase(userType)) return false;
            if ("mobile".equalsIgnoreCase(userType)) return true;
            // A television UI mode or the leanback feature means a TV even if a touchscreen is
            // reported; otherwise the touchscreen feature decides.
            boolean tv = (context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_TYPE_MASK)
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                    || context.getPackageManager().hasSystemFeature("android.software.leanback");
            if (tv) return false;
            return context.getPackageManager().hasSystemFeature("android.hardware.touchscreen");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Restyles an already shown AlertDialog: panel background, white text, and light blue for the
     * positive button; failures leave the default look.
     */
    private static void styleAlert(AlertDialog dialog) {
        try {
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(box(dialog.getContext(), PANEL, BLUE, 14, 2));
                // Every TextView in the window becomes white, including the buttons, so the
                // positive button is recoloured afterwards.
                tintDialogText(w.getDecorView());
            }
            TextView msg = dialog.findViewById(android.R.id.message);
            if (msg != null) msg.setTextColor(Color.WHITE);
            if (dialog.getListView() != null) {
                dialog.getListView().setDivider(new ColorDrawable(PANEL));
                dialog.getListView().setDividerHeight(dp(dialog.getContext(), 1));
            }
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(BLUE_LIGHT);
            if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the view tree depth-first and whitens every TextView it reaches.
     */
    private static void tintDialogText(View v) {
        if (v == null) return;
        if (v instanceof TextView) ((TextView) v).setTextColor(Color.WHITE);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tintDialogText(g.getChildAt(i));
        }
    }

    /**
     * Builds the buttons of the reorder dialog: focused and pressed show a light fill with black
     * text, otherwise primary buttons are accent-filled with black text and secondary ones
     * panel-filled with white text.
     */
    private static Button button(Context ctx, String label, boolean primary, float sp) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(sp);
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        b.setPadding(dp(ctx, 9), 0, dp(ctx, 9), 0);
        // A StateListDrawable uses the first entry whose states match, so the empty default set,
        // which matches everything, must come last.
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_focused}, box(ctx, BLUE_LIGHT, BLUE_LIGHT, 12, 2));
        d.addState(new int[]{android.R.attr.state_pressed}, box(ctx, BLUE_LIGHT, BLUE_LIGHT, 12, 2));
        d.addState(new int[0], primary ? box(ctx, BLUE, BLUE_LIGHT, 12, 2) : box(ctx, PANEL, BLUE, 12, 2));
        b.setBackground(d);
        // The colour list follows the same state order as the background so text stays readable on
        // each fill.
        b.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        }, new int[]{Color.BLACK, Color.BLACK, primary ? Color.BLACK : Color.WHITE}));
        return b;
    }

    /**
     * Builds the action menu buttons with white text on a drawable resource looked up by name,
     * falling back to a drawn box when the resource is missing.
     */
    private static Button eagleDialogButton(Context ctx, String label, boolean primary) {
        Button b = new Button(ctx);
        b.setText(label);
        b.setTextSize(16);
        b.setTextColor(Color.WHITE);
        b.setAllCaps(false);
        b.setSingleLine(true);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        b.setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0);
        String name = primary ? "subscription_back_bg" : "accounts_secondary_focus_bg";
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        if (id != 0) b.setBackgroundResource(id);
        else b.setBackground(primary ? box(ctx, BLUE, BLUE_LIGHT, 10, 1) : box(ctx, Color.rgb(7, 17, 22), BLUE, 10, 1));
        return b;
    }

    /**
     * Full-width 54 dp rows with 4 dp above and below, used for each button in the control column;
     * each call returns a fresh object because a view keeps the params it is given.
     */
    private static LinearLayout.LayoutParams controlParams(Context ctx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 54));
        lp.setMargins(0, dp(ctx, 4), 0, dp(ctx, 4));
        return lp;
    }

    /**
     * Sizes are in sp; bold selects the bold style of the default typeface.
     */
    private static TextView text(Context ctx, String value, float sp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(android.graphics.Typeface.DEFAULT, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        return t;
    }

    /**
     * A rounded rectangle with radius and stroke given in dp; the stroke is never thinner than 1
     * px.
     */
    private static GradientDrawable box(Context ctx, int fill, int stroke, int radiusDp, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(ctx, radiusDp));
        g.setStroke(Math.max(1, dp(ctx, strokeDp)), stroke);
        return g;
    }

    /**
     * Converts dp to pixels by rounding value × density; at density 2.0, dp(20) is 40, and at
     * 0.75, dp(1) rounds to 1.
     */
    private static int dp(Context ctx, int value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the language of the resources' locale, falling back to the JVM default when that read
     * fails; languages not listed get English.
     */
    private static String defaultLabel(Context context) {
        String lang = Locale.getDefault().getLanguage();
        try { lang = context.getResources().getConfiguration().locale.getLanguage(); } catch (Throwable ignored) {}
        if ("ar".equals(lang)) return "افتراضي";
        if ("pt".equals(lang)) return "Padrão";
        if ("fr".equals(lang)) return "Par défaut";
        if ("es".equals(lang)) return "Predeterminado";
        if ("tr".equals(lang)) return "Varsayılan";
        if ("el".equals(lang)) return "Προεπιλογή";
        if ("sk".equals(lang)) return "Predvolené";
        if ("da".equals(lang)) return "Standard";
        if ("it".equals(lang)) return "Predefinito";
        return "Default";
    }

    /**
     * Picks the toast text shown after a reset, using the same language choice as defaultLabel.
     */
    private static String defaultRestoredLabel(Context context) {
        String lang = Locale.getDefault().getLanguage();
        try { lang = context.getResources().getConfiguration().locale.getLanguage(); } catch (Throwable ignored) {}
        if ("ar".equals(lang)) return "تمت استعادة الترتيب الافتراضي";
        if ("pt".equals(lang)) return "Ordem padrão restaurada";
        if ("fr".equals(lang)) return "Ordre par défaut restauré";
        if ("es".equals(lang)) return "Orden predeterminado restaurado";
        if ("tr".equals(lang)) return "Varsayılan sıra geri yüklendi";
        if ("el".equals(lang)) return "Η προεπιλεγμένη σειρά επανήλθε";
        if ("sk".equals(lang)) return "Predvolené poradie bolo obnovené";
        if ("da".equals(lang)) return "Standardrækkefølgen er gendannet";
        if ("it".equals(lang)) return "Ordine predefinito ripristinato";
        return "Default order restored";
    }

    /**
     * Row adapter for the reorder list; selected and tvMoving are the dialog's editing state,
     * shared with move, updateStatus and the row listeners, and every row is a freshly built
     * Button.
     */
    private static final class OrderAdapter extends BaseAdapter {
        final Context context;
        final ArrayList<Object> items;
        /**
         * True while a remote-control user has picked up the selected item; up and down then move
         * it instead of moving focus.
         */
        boolean tvMoving;
        /**
         * list, status and words are assigned by showOrder after construction; list stays null
         * until then, and focusSelected and the drag listener check for that.
         */
        ListView list;
        TextView status;
        Words words;
        /**
         * Index into items of the highlighted row, or -1 when there is none.
         */
        int selected;

        OrderAdapter(Context context, ArrayList<Object> items) {
            this.context = context; this.items = items;
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Ids are positions, so they change whenever rows move.
         */
        @Override public long getItemId(int position) { return position; }

        /**
         * Builds a new row each time instead of reusing convertView; listeners capture this row's
         * position, and notifyDataSetChanged after every change rebuilds rows so those positions
         * match the current list.
         */
        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            // The selected row shows "↕" while it is picked up, every other row "☰"; position 0 of
            // a category named News reads "☰   1    News".
            String handle = tvMoving && position == selected ? "↕" : "☰";
            Button b = button(context, handle + "   " + (position + 1) + "    "
                    + EagleCategoryOrder.name(items.get(position)), false, 17);
            b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            b.setPadding(dp(context, 18), 0, dp(context, 18), 0);
            b.setSingleLine(true);
            b.setFocusable(true);
            b.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (position == selected && !b.isFocused()) {
                b.setBackground(box(context, PANEL, BLUE_LIGHT, 12, 2));
            }
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // On remote devices OK toggles pick-up for the clicked row; on touch devices a
                    // click only selects it.
                    selected = position;
                    if (!isTouchPhone(context)) tvMoving = !tvMoving;
                    notifyDataSetChanged();
                    updateStatus(status, OrderAdapter.this, words);
                    if (tvMoving) focusSelected();
                }
            });
            b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    // Focus moving onto a row selects it only when nothing is picked up, so
                    // rebuilt rows taking focus during a move do not change which item is moving.
                    if (hasFocus && !tvMoving) {
                        selected = position;
                        updateStatus(status, OrderAdapter.this, words);
                    }
                }
            });
            b.setOnKeyListener(new View.OnKeyListener() {
                @Override public boolean onKey(View v, int code, KeyEvent e) {
                    // Key handling applies only on non-touch devices and only to key-down events,
                    // so a key repeat moves once per repeat and the key-up is ignored.
                    if (isTouchPhone(context) || e.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (code == KeyEvent.KEYCODE_DPAD_UP) {
                        if (tvMoving) move(list, OrderAdapter.this, -1, status, words);
                        else focus(position - 1);
                        // Up and down are always consumed even at the ends, where focus and move
                        // do nothing, so focus does not leave the list through the D-pad.
                        return true;
                    }
                    if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (tvMoving) move(list, OrderAdapter.this, 1, status, words);
                        else focus(position + 1);
                        return true;
                    }
                    return false;
                }
            });
            if (isTouchPhone(context)) installRowDrag(b, position);
            b.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 58)));
            return b;
        }
        /**
         * Moves the highlight and focus to pos without changing the item order; positions outside
         * the list are ignored.
         */
        private void focus(int pos) {
            if (pos < 0 || pos >= items.size()) return;
            selected = pos;
            notifyDataSetChanged();
            list.setSelection(pos);
            updateStatus(status, this, words);
            focusSelected();
        }

        /**
         * Two posts are needed: the first runs after pending layout and scrolls the selected row
         * into view, the second runs after that scroll's layout and focuses the visible child at
         * selected minus the first visible position, or the list itself if that child is missing.
         */
        void focusSelected() {
            if (list == null) return;
            list.post(new Runnable() {
                @Override public void run() {
                    if (selected < list.getFirstVisiblePosition() || selected > list.getLastVisiblePosition())
                        list.setSelection(selected);
                    list.post(new Runnable() {
                        @Override public void run() {
                            int top = selected - list.getFirstVisiblePosition();
                            View v = top >= 0 && top < list.getChildCount() ? list.getChildAt(top) : null;
                            if (v != null) v.requestFocus(); else list.requestFocus();
                        }
                    });
                }
            });
        }

        /**
         * Touch drag for one row; consuming every event keeps the button's own touch handling from
         * running, so tapping selects the row on ACTION_DOWN rather than through the click
         * listener.
         */
        private void installRowDrag(Button b, final int position) {
            final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            b.setOnTouchListener(new View.OnTouchListener() {
                float downY;
                boolean dragging;
                int from = position;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    // Without the list no position can be found, so the event is left to the
                    // button.
                    if (list == null) return false;
                    int action = e.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        from = position;
                        // Raw screen coordinates are used because the row being touched is rebuilt
                        // and moves while dragging.
                        downY = e.getRawY();
                        dragging = false;
                        selected = position;
                        notifyDataSetChanged();
                        updateStatus(status, OrderAdapter.this, words);
                        // Stops the list from taking the gesture over as a scroll, so vertical
                        // movement reorders rows.
                        list.requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        if (!dragging && Math.abs(e.getRawY() - downY) >= slop) dragging = true;
                        if (!dragging) return true;
                        int[] l = new int[2];
                        list.getLocationOnScreen(l);
                        // Converts screen coordinates to list coordinates by subtracting the
                        // list's screen offset; a touch at raw Y 900 over a list whose top is at
                        // 300 is looked up at Y 600.
                        int to = list.pointToPosition((int) e.getRawX() - l[0],
                                (int) e.getRawY() - l[1]);
                        // Moves the dragged item to the row under the finger and continues the
                        // drag from there; a point outside any row (-1) or on the same row changes
                        // nothing.
                        if (to != -1 && to != from && to >= 0 && to < items.size()) {
                            Object item = items.remove(from);
                            items.add(to, item);
                            from = to;
                            selected = to;
                            notifyDataSetChanged();
                            updateStatus(status, OrderAdapter.this, words);
                            list.smoothScrollToPosition(to);
                        }
                        return true;
                    }
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        dragging = false;
                        list.requestDisallowInterceptTouchEvent(false);
                        // Releasing or cancelling ends the drag and lets the list intercept
                        // touches again; the order is only stored when Save is pressed.
                        return true;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Holds the dialog texts for one language, chosen once per menu and passed through to the
     * reorder dialog and its adapter.
     */
    private static final class Words {
        final String hide, order, cancel, hideQuestion, hidden, failed, empty, live, movies,
                series, up, down, save, saved, selectHint, dragHint;

        Words(String hide, String order, String cancel, String hideQuestion, String hidden,
              String failed, String empty, String live, String movies, String series, String up,
              String down, String save, String saved, String selectHint, String dragHint) {
            this.hide=hide; this.order=order; this.cancel=cancel; this.hideQuestion=hideQuestion;
            this.hidden=hidden; this.failed=failed; this.empty=empty; this.live=live; this.movies=movies;
            this.series=series; this.up=up; this.down=down; this.save=save; this.saved=saved;
            this.selectHint=selectHint; this.dragHint=dragHint;
        }

        /**
         * 0 maps to live, 1 to movies, and any other type to series, matching the preference keys
         * used when hiding.
         */
        String type(int type) { return type == EagleCategoryOrder.LIVE ? live : (type == EagleCategoryOrder.MOVIES ? movies : series); }

        /**
         * Picks the text set from the language of the resources' locale, falling back to the JVM
         * default locale when that read fails.
         */
        static Words from(Context context) {
            String lang = Locale.getDefault().getLanguage();
            try { lang = context.getResources().getConfiguration().locale.getLanguage(); } catch (Throwable ignored) {}
            if ("ar".equals(lang)) return new Words("إخفاء", "ترتيب التصنيفات", "إلغاء",
                    "هل تريد إخفاء هذا التصنيف؟", "تم إخفاء التصنيف",
                    "تعذر إخفاء التصنيف", "لا توجد تصنيفات متاحة",
                    "البث المباشر", "الأفلام", "المسلسلات",
                    "تحريك للأعلى", "تحريك للأسفل", "حفظ الترتيب",
                    "تم حفظ الترتيب", "اضغط OK لاختيار التصنيف",
                    "اسحب التصنيف إلى مكانه المطلوب");
            if ("pt".equals(lang)) return new Words("Ocultar", "Ordenar categorias", "Cancelar",
                    "Ocultar esta categoria?", "Categoria ocultada", "Não foi possível ocultar",
                    "Nenhuma categoria disponível", "TV ao vivo", "Filmes", "Séries",
                    "Mover para cima", "Mover para baixo", "Salvar ordem", "Ordem salva",
                    "Selecione e use as setas", "Arraste a categoria para a posição desejada");
            if ("fr".equals(lang)) return new Words("Masquer", "Trier les catégories", "Annuler",
                    "Masquer cette catégorie ?", "Catégorie masquée", "Impossible de masquer",
                    "Aucune catégorie disponible", "TV en direct", "Films", "Séries",
                    "Monter", "Descendre", "Enregistrer", "Ordre enregistré",
                    "Sélectionnez puis utilisez les flèches", "Faites glisser la catégorie à la position souhaitée");
            if ("es".equals(lang)) return new Words("Ocultar", "Ordenar categorías", "Cancelar",
                    "¿Ocultar esta categoría?", "Categoría oculta", "No se pudo ocultar",
                    "No hay categorías", "TV en vivo", "Películas", "Series",
                    "Subir", "Bajar", "Guardar orden", "Orden guardado",
                    "Selecciona y usa las flechas", "Arrastra la categoría a la posición deseada");
            if ("tr".equals(lang)) return new Words("Gizle", "Kategorileri sırala", "İptal",
                    "Bu kategori gizlensin mi?", "Kategori gizlendi", "Kategori gizlenemedi",
                    "Kategori bulunamadı", "Canlı TV", "Filmler", "Diziler",
                    "Yukarı taşı", "Aşağı taşı", "Sırayı kaydet", "Sıra kaydedildi",
                    "Seçin ve okları kullanın", "Kategoriyi istediğiniz konuma sürükleyin");
            if ("el".equals(lang)) return new Words("Απόκρυψη", "Ταξινόμηση κατηγοριών",
                    "Ακύρωση", "Απόκρυψη αυτής της κατηγορίας;",
                    "Η κατηγορία αποκρύφτηκε", "Η απόκρυψη απέτυχε", "Δεν υπάρχουν κατηγορίες",
                    "Ζωντανή TV", "Ταινίες", "Σειρές", "Μετακίνηση πάνω",
                    "Μετακίνηση κάτω", "Αποθήκευση", "Η σειρά αποθηκεύτηκε",
                    "Επιλέξτε και χρησιμοποιήστε τα βέλη",
                    "Σύρετε την κατηγορία στη θέση που θέλετε");
            if ("sk".equals(lang)) return new Words("Skryť", "Zoradiť kategórie", "Zrušiť",
                    "Skryť túto kategóriu?", "Kategória bola skrytá",
                    "Kategóriu sa nepodarilo skryť", "Žiadne kategórie", "Živá TV",
                    "Filmy", "Seriály", "Posunúť hore", "Posunúť dole",
                    "Uložiť poradie", "Poradie uložené",
                    "Vyberte a použite šípky",
                    "Presuňte kategóriu na požadované miesto");
            if ("da".equals(lang)) return new Words("Skjul", "Sorter kategorier", "Annuller",
                    "Skjul denne kategori?", "Kategorien er skjult",
                    "Kunne ikke skjule kategorien", "Ingen kategorier",
                    "Live TV", "Film", "Serier", "Flyt op", "Flyt ned",
                    "Gem rækkefølge", "Rækkefølge gemt",
                    "Vælg og brug pilene",
                    "Træk kategorien til den ønskede placering");
            if ("it".equals(lang)) return new Words("Nascondi", "Ordina categorie", "Annulla",
                    "Nascondere questa categoria?", "Categoria nascosta",
                    "Impossibile nascondere", "Nessuna categoria", "TV in diretta",
                    "Film", "Serie", "Sposta su", "Sposta giù", "Salva ordine",
                    "Ordine salvato", "Seleziona e usa le frecce",
                    "Trascina la categoria nella posizione desiderata");
            // Any language not matched above gets the English texts.
            return new Words("Hide", "Category order", "Cancel",
                    "Hide this category?", "Category hidden", "Could not hide category",
                    "No categories available", "Live TV", "Movies", "Series",
                    "Move up", "Move down", "Save order", "Order saved",
                    "Press OK to pick a category",
                    "Drag the category to the desired position");
        }
    }
}
