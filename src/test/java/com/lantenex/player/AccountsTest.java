package com.lantenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.player.activities.ChangePlaylistActivity;
import com.lantenex.player.eagle.EagleAccountStore;
import com.lantenex.player.eagle.EagleAccountsActivity;
import com.lantenex.player.eagle.EagleSubscriptionActivity;
import com.veldarex.player.catalog.v2.CatalogEngine;
import com.veldarex.player.catalog.v2.NativeCatalog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Rule
    public final Host host = new Host();

    private void account(String user, String password, String loginModels) {
        host.login(user, password).prefs().edit().putString("user_id", user)
                .putString("login_models", loginModels).commit();
        EagleAccountStore.captureCurrent(host.context);
    }

    private EagleAccountsActivity accountsWithBobThenAlice() {
        account("bob", "bob-pass", "{\"exp_date\":1925035200}");
        account("alice", "alice-pass", "{}");
        return Robolectric.buildActivity(EagleAccountsActivity.class).setup().get();
    }

    private static TextView row(EagleAccountsActivity screen, int index) {
        LinearLayout list = screen.findViewById(screen.getResources().getIdentifier("accounts_list", "id", screen.getPackageName()));
        return (TextView) ((ViewGroup) list.getChildAt(index)).getChildAt(0);
    }

    private static TextView dialogButton(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) root.getChildAt(index);
    }

    private static int listSize(EagleAccountsActivity screen) {
        return ((ViewGroup) screen.findViewById(screen.getResources().getIdentifier("accounts_list", "id", screen.getPackageName()))).getChildCount();
    }

    @Test
    public void switchingToAnotherAccountLogsInAndLoadsItsCatalogue() throws Exception {
        EagleAccountsActivity screen = accountsWithBobThenAlice();
        assertEquals(2, listSize(screen));
        assertTrue(row(screen, 0).getText().toString().contains("bob"));
        assertTrue(row(screen, 0).getText().toString().contains("01/01/2031"));
        assertTrue(row(screen, 1).getText().toString().contains("alice"));
        row(screen, 0).performClick();
        dialogButton(0).performClick();
        assertEquals("bob", host.prefs().getString("user_name", ""));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("eagle_resume", false));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
        ChangePlaylistActivity home = Robolectric.buildActivity(ChangePlaylistActivity.class, next).setup().get();
        Host.waitFor(() -> CatalogEngine.status(home).equals("updated"));
        assertEquals("Music Hits", NativeCatalog.text(NativeCatalog.rows(home.F, 0).get(0), "getName"));
    }

    @Test
    public void deletingAnotherAccountRedrawsTheList() {
        EagleAccountsActivity screen = accountsWithBobThenAlice();
        row(screen, 0).performClick();
        dialogButton(1).performClick();
        assertEquals(1, listSize(screen));
        assertEquals("alice", host.prefs().getString("user_name", ""));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deletingTheCurrentAccountActivatesTheNextOne() {
        EagleAccountsActivity screen = accountsWithBobThenAlice();
        row(screen, 1).performClick();
        dialogButton(1).performClick();
        assertEquals("bob", host.prefs().getString("user_name", ""));
        assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("eagle_resume", false));
    }

    @Test
    public void deletingTheOnlyAccountClearsTheLoginAndAsksForANewOne() {
        account("alice", "alice-pass", "{}");
        EagleAccountsActivity screen = Robolectric.buildActivity(EagleAccountsActivity.class).setup().get();
        row(screen, 0).performClick();
        dialogButton(1).performClick();
        assertFalse(host.prefs().contains("user_name"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("eagle_new_account", false));
        ChangePlaylistActivity home = Robolectric.buildActivity(ChangePlaylistActivity.class, next).setup().get();
        assertEquals("Login required", home.statusText());
    }

    @Test
    public void addPlaylistKeepsTheCurrentAccountAndOpensTheLoginForm() {
        EagleAccountsActivity screen = accountsWithBobThenAlice();
        screen.findViewById(screen.getResources().getIdentifier("accounts_add", "id", screen.getPackageName())).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("eagle_new_account", false));
        assertEquals(2, EagleAccountStore.accounts(host.context).length());
    }

    @Test
    public void captureUpdatesTheSameEntryAfterAPasswordChange() {
        account("alice", "alice-pass", "{}");
        String id = EagleAccountStore.currentId(host.context);
        account("alice", "new-pass", "{}");
        assertEquals(1, EagleAccountStore.accounts(host.context).length());
        assertEquals(id, EagleAccountStore.currentId(host.context));
        assertEquals(1, EagleAccountStore.deleteAccount(host.context, "missing"));
    }

    private String text(EagleSubscriptionActivity screen, String id) {
        return ((TextView) screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()))).getText().toString();
    }

    @Test
    public void subscriptionShowsAnActiveAccount() {
        host.login("alice", "alice-pass").prefs().edit().putString("login_models",
                "{\"status\":\"Active\",\"exp_date\":" + (System.currentTimeMillis() / 1000L + 86400L * 3 - 60)
                        + ",\"active_cons\":\"1\",\"max_connections\":\"2\"}").commit();
        EagleSubscriptionActivity screen = Robolectric.buildActivity(EagleSubscriptionActivity.class).setup().get();
        assertEquals("alice", text(screen, "subscription_identity_value"));
        assertEquals("Active", text(screen, "subscription_status_value"));
        assertEquals("3", text(screen, "subscription_days_value"));
        assertEquals("2 / 1", text(screen, "subscription_connections_value"));
        screen.findViewById(screen.getResources().getIdentifier("subscription_back", "id", screen.getPackageName())).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void subscriptionShowsAnExpiredCodeAccount() {
        host.prefs().edit().putString("eagle_auth_mode", "active_code").putString("eagle_active_code", "778899")
                .putLong("eagle_exp_date", 1600000000L).commit();
        EagleSubscriptionActivity screen = Robolectric.buildActivity(EagleSubscriptionActivity.class).setup().get();
        assertEquals("778899", text(screen, "subscription_identity_value"));
        assertEquals("Expired", text(screen, "subscription_status_value"));
        assertEquals("13/09/2020", text(screen, "subscription_expiry_value"));
        assertEquals("0", text(screen, "subscription_days_value"));
    }
}
