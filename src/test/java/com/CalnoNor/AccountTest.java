/*
 * Robolectric tests of the account screens, driven against the store backend that StoreTest
 * provides. Most tests start with launch, which can save the demo credentials in
 * "login_Preference" first so the home drawer logs in on its own, then wait until the drawer is
 * filled and the login state matches. They then open screens through drawer rows, fill forms,
 * click buttons and check toasts, saved preferences and the store's own data read back through
 * api. The controller field is shared state: launch sets it, and tests that log in later pause and
 * resume it so the drawer rebuilds its rows.
 */
package com.CalnoNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.CalnoNor.Fragment.ChangeWishlist;
import com.CalnoNor.Fragment.ListAddressEntries;
import com.CalnoNor.Fragment.OrderHistory;
import com.CalnoNor.Fragment.changeUserAddress;
import com.CalnoNor.Fragment.singleOrderHistory;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends StoreTest {
    /**
     * Holds the NavigationDrawer built by the latest launch call.
     */
    private ActivityController<NavigationDrawer> controller;

    @Test
    public void loginFromDrawerRefusesWrongPasswordThenLogsIn() {
        NavigationDrawer home = launch(false);
        Login login = open(drawer(home, R.string.drawer_login), Login.class);
        signIn(login, "demo@example.com", "wrong");
        // A wrong password yields the store's error message, shown as a toast prefixed "Error: ".
        until(() -> ShadowToast.showedToast("Error: Sorry, there is no match for that email address and/or password."));
        // After the failed attempt Login must stay open and the app must remain logged out.
        assertTrue(!login.isFinishing() && !AppController.getInstance().isLogin);
        signIn(login, "demo@example.com", "demo123");
        until(login::isFinishing);
        // A successful sign-in stores the password under pre_pass in login_Preference.
        assertEquals("demo123", prefs().getString("pre_pass", null));
        // Pausing and resuming lets the drawer rebuild, after which its last row reads Logout
        // instead of a login entry.
        controller.pause().resume();
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        assertEquals("Logout", list.getAdapter().getItem(list.getCount() - 1));
    }

    @Test
    public void checkoutWhenLoggedOutLogsInAndReturnsTheCart() throws Exception {
        // One unit of item 11 goes into the account's cart, and two units of item 5 go in without
        // a session; the cart first shows 2 and then 3 after sign-in, so the two carts combine.
        api("method", "KanCart.ShoppingCart.Add", "item_id", "11", "qty", "1", "session", session());
        api("method", "KanCart.ShoppingCart.Add", "item_id", "5", "qty", "2");
        NavigationDrawer home = launch(false);
        shadowOf(home).clickMenuItem(R.id.action_cart);
        until(() -> shows(home.getWindow().getDecorView(), "Cart (2)"));
        // While logged out the checkout button leads to Login rather than CheckOutActivity.
        home.findViewById(R.id.bCartSideBar_checkout).performClick();
        Login login = open(home, Login.class);
        signIn(login, "demo@example.com", "demo123");
        until(login::isFinishing);
        // Login hands the refreshed cart back as JSON in its result extra "strCart": 1 + 2 = 3
        // items.
        String cart = shadowOf(login).getResultIntent().getStringExtra("strCart");
        assertEquals(3, new JSONObject(cart).getInt("cart_items_count"));
        back(home, login);
        until(() -> shows(home.getWindow().getDecorView(), "Gel Pen Set") && shows(home.getWindow().getDecorView(), "Cart (3)"));
        home.findViewById(R.id.bCartSideBar_checkout).performClick();
        // Once logged in, the same button starts CheckOutActivity.
        assertEquals("com.CalnoNor.checkout.CheckOutActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmail() {
        NavigationDrawer home = launch(false);
        Login login = open(drawer(home, R.string.drawer_login), Login.class);
        login.findViewById(R.id.tv_forget_pass).performClick();
        ForgetPassword forget = open(login, ForgetPassword.class);
        ((TextView) forget.findViewById(R.id.etEmail)).setText("nobody@example.com");
        forget.findViewById(R.id.btn_submit).performClick();
        // An unknown address is refused with the store's message, and the screen stays open for
        // another try.
        until(() -> ShadowToast.showedToast("Error: The email address was not found in our records."));
        ((TextView) forget.findViewById(R.id.etEmail)).setText("demo@example.com");
        forget.findViewById(R.id.btn_submit).performClick();
        // A known address makes ForgetPassword finish, showing the forget_sent string as its last
        // toast.
        until(forget::isFinishing);
        assertEquals(forget.getString(R.string.forget_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherRestoresTheSavedLoginAndCart() throws Exception {
        // Three units of item 5 are put into the account's cart on the store; launch(true) saves
        // the credentials, so the restored login must also bring back the count of 3.
        api("method", "KanCart.ShoppingCart.Add", "item_id", "5", "qty", "3", "session", session());
        NavigationDrawer home = launch(true);
        until(() -> shows(home.getWindow().getDecorView(), "Cart (3)"));
    }

    @Test
    public void logoutFromTheDrawer() throws Exception {
        NavigationDrawer home = launch(true);
        // Captured before logging out so the store can be asked afterwards whether that session
        // still works.
        String session = AppController.getInstance().sessionKey;
        drawer(home, R.string.drawer_logout);
        until(() -> !AppController.getInstance().isLogin);
        // Logging out restarts NavigationDrawer and clears the saved email.
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(NavigationDrawer.class.getName(), restart.getComponent().getClassName());
        assertNull(prefs().getString("pre_email", null));
        // The old session key is refused by the store once the user has logged out.
        assertTrue(api("method", "KanCart.User.Addresses.Get", "session", session).toString().contains("Please login first."));
    }

    @Test
    public void signUpRefusesMissingFieldAndMismatchThenRegisters() throws Exception {
        NavigationDrawer home = launch(false);
        Login login = open(drawer(home, R.string.drawer_login), Login.class);
        login.findViewById(R.id.tv_sign_up).performClick();
        SignUp signUp = open(login, SignUp.class);
        // The country spinner holds 3 entries once the country list has arrived; without it the
        // form refuses to save.
        until(() -> ((Spinner) signUp.findViewById(R.id.sp_country)).getCount() == 3);
        int[] ids = {R.id.et_fname, R.id.et_lname, R.id.et_Email, R.id.et_tel, R.id.et_address1, R.id.et_city, R.id.et_pin,
                R.id.et_pass1, R.id.et_pass2};
        // State is left empty and the two passwords differ, so the first click fails the
        // required-field check and the second, after the state is filled, fails the password
        // match.
        String[] values = {"Ann", "Lee", "ann@example.com", "555-0111", "2 Side Road", "Boston", "02101", "pw1", "pw2"};
        for (int i = 0; i < ids.length; i++) ((TextView) signUp.findViewById(ids[i])).setText(values[i]);
        signUp.findViewById(R.id.btn_signup).performClick();
        // The expected text keeps its trailing space, since getTextOfLatestToast is compared
        // exactly.
        assertEquals("* A required field was not filled ! ", ShadowToast.getTextOfLatestToast());
        ((TextView) signUp.findViewById(R.id.et_state)).setText("MA");
        signUp.findViewById(R.id.btn_signup).performClick();
        assertTrue(ShadowToast.showedToast("Password confirmation does not match password!"));
        ((TextView) signUp.findViewById(R.id.et_pass2)).setText("pw1");
        signUp.findViewById(R.id.btn_signup).performClick();
        until(signUp::isFinishing);
        // SignUp returns RESULT_OK, and passing it back to Login makes Login finish logged in as
        // the new user.
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        back(login, signUp);
        until(login::isFinishing);
        assertTrue(AppController.getInstance().isLogin);
        assertEquals("ann@example.com", prefs().getString("pre_email", null));
        // The address typed into the sign-up form becomes the account's first address on the
        // store.
        assertEquals("Boston", api("method", "KanCart.User.Addresses.Get", "session", AppController.getInstance().sessionKey)
                .getJSONObject("info").getJSONArray("addresses").getJSONObject(0).getString("city"));
    }

    @Test // with no country list (the store unreachable) sign-up and the address form refuse to save, and say why
    public void formsWithoutACountryListRefuseToSave() {
        // Stopping the server makes every store request fail, so neither screen ever receives a
        // country list.
        server.stop();
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        changeUserAddress form = Robolectric.buildActivity(changeUserAddress.class, new Intent().putExtra("operation", "Add")).setup().get();
        int[] ids = {R.id.et_fname, R.id.et_lname, R.id.et_Email, R.id.et_tel, R.id.et_address1, R.id.et_city, R.id.et_pin,
                R.id.et_state, R.id.et_pass1, R.id.et_pass2};
        String[] values = {"Ann", "Lee", "ann@example.com", "555-0111", "2 Side Road", "Boston", "02101", "MA", "pw1", "pw1"};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) signUp.findViewById(ids[i])).setText(values[i]);
            // The address form has no email or password fields, so the null check skips those ids.
            if (form.findViewById(ids[i]) != null) ((TextView) form.findViewById(ids[i])).setText(values[i]);
        }
        signUp.findViewById(R.id.btn_signup).performClick();
        assertEquals("* A required field was not filled ! ", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("* A required field was not filled ! ", ShadowToast.getTextOfLatestToast());
        // Four toasts in all: the two required-field refusals plus messages from the failed
        // requests, one of them the request_failed string.
        until(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(ShadowToast.showedToast(signUp.getString(R.string.request_failed)));
    }

    @Test // the order history comes back after a recreate; an order it can't read leaves a blank row, not a crash
    public void orderHistorySurvivesRecreateAndAnUnreadableOrder() throws Exception {
        launch(true);
        ActivityController<UserAccount> account = Robolectric.buildActivity(UserAccount.class).setup();
        // Recreating the activity checks that the order history fragment loads its list again.
        account.recreate();
        ListView list = account.get().findViewById(R.id.lv_order_list);
        until(() -> list.getAdapter() != null && list.getCount() == 1);
        JSONArray orders = api("method", "KanCart.Orders.Get", "session", AppController.getInstance().sessionKey)
                .getJSONObject("info").getJSONArray("orders");
        // An empty array in place of the shipping_method object makes that order unreadable to the
        // adapter.
        orders.getJSONObject(0).put("shipping_method", new JSONArray());
        OrderHistory history = (OrderHistory) account.get().getFragmentManager().findFragmentById(R.id.fl_account);
        // The row is built directly from the fragment's inner adapter with the altered data,
        // rather than taken from the list on screen.
        View row = history.new OrderHistoryAdapter(account.get(), orders).getView(0, null, list);
        // The order number is left blank instead of the row failing.
        assertEquals("", ((TextView) row.findViewById(R.id.tv_Orderno)).getText().toString());
    }

    @Test
    public void preferencesChangeCurrencyAndLanguageAndReload() throws Exception {
        NavigationDrawer home = launch(false);
        Preference pref = open(drawer(home, R.string.drawer_preferences), Preference.class);
        pref.findViewById(R.id.ll_currency).performClick();
        // The same dialog list serves both choices; position 1 gives EUR for currency and de for
        // language.
        pick(1);
        pref.findViewById(R.id.ll_language).performClick();
        pick(1);
        assertEquals("EUR", prefs().getString("pre_currencyCode", null));
        assertEquals("de", prefs().getString("pre_language", null));
        // Leaving Preference after changes starts the next screen with the "IsChanges" extra set.
        pref.onBackPressed();
        Intent intent = shadowOf(pref).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("IsChanges", false));
        // Blanking the statics forces the new NavigationDrawer to reload currency and language
        // from the saved preferences.
        Const.strCurrency = Const.strCurrencyCode = Const.strLanguage = "";
        NavigationDrawer again = open(pref, NavigationDrawer.class);
        ListView list = (ListView) again.findViewById(R.id.left_drawer);
        until(() -> list.getCount() > 3 && again.findViewById(R.id.tvshop_single_price1) != null);
        assertEquals("Kleidung", list.getAdapter().getItem(1));
        // The product price 13.49 is shown with the euro sign and two decimals from Const.format.
        assertEquals("\u20ac" + Const.format.format(13.49), text(again, R.id.tvshop_single_price1));
    }

    @Test
    public void accountShowsOrderHistoryAndAnOrdersDetails() {
        UserAccount account = account();
        ListView list = account.findViewById(R.id.lv_order_list);
        until(() -> list.getAdapter() != null && list.getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row total ends with the item count of that order.
        assertTrue(((TextView) row.findViewById(R.id.tv_Total)).getText().toString().endsWith("/ 2 items"));
        row.performClick();
        singleOrderHistory order = open(account, singleOrderHistory.class);
        assertTrue(text(order, R.id.tv_order_no).startsWith("Order No. 10"));
        ViewGroup items = order.findViewById(R.id.ll_order_items);
        assertEquals("Wool Scarf", ((TextView) items.getChildAt(0).findViewById(R.id.tvCartItem_name)).getText().toString());
        assertEquals("Total", ((TextView) items.getChildAt(items.getChildCount() - 1).findViewById(R.id.tv_label)).getText().toString());
        // The last detail row is the Total: 44.0 + 5 gives 49, shown as "$49.00".
        assertEquals("$" + Const.format.format(44.0 + 5), ((TextView) items.getChildAt(items.getChildCount() - 1)
                .findViewById(R.id.tv_label_value)).getText().toString());
    }

    @Test
    public void addressBookAddsEditsAndRemoves() throws Exception {
        UserAccount account = account();
        account.findViewById(R.id.btn_addresses).performClick();
        // Addresses replace the order list in the same ListView; the account starts with one
        // address.
        until(() -> list(account).getAdapter() instanceof ListAddressEntries.AddressAdapter && list(account).getCount() == 1);
        account.findViewById(R.id.img_addAddress).performClick();
        save(account, "Add", "Ann", "Boston");
        until(() -> list(account).getCount() == 2);
        // Row 1 is the address just added; editing it changes the city to Salem.
        row(account, 1).findViewById(R.id.tv_edit_address).performClick();
        save(account, "Edit", "Ann", "Salem");
        until(() -> "Salem - 02101".equals(((TextView) row(account, 1).findViewById(R.id.tv_City)).getText().toString()));
        // Removing row 0 leaves only the edited address.
        row(account, 0).findViewById(R.id.tv_remove_address).performClick();
        until(() -> list(account).getCount() == 1);
        JSONObject left = api("method", "KanCart.User.Addresses.Get", "session", AppController.getInstance().sessionKey)
                .getJSONObject("info").getJSONArray("addresses").getJSONObject(0);
        // The country was left at the form's default choice, which the store records as United
        // States.
        assertEquals("Ann Salem United States", left.getString("firstname") + " " + left.getString("city") + " " + left.getString("country_name"));
    }

    @Test
    public void wishlistScreenListsOpensAndRemoves() throws Exception {
        UserAccount account = account();
        account.findViewById(R.id.btn_wishlist).performClick();
        until(() -> list(account).getAdapter() instanceof ChangeWishlist.WishListAdapter && list(account).getCount() == 1);
        View row = row(account, 0);
        assertEquals("Smartphone X", ((TextView) row.findViewById(R.id.tv_wishlist_name)).getText().toString());
        // The special price is shown as the price, and the regular price beside it is struck
        // through.
        assertEquals("$449.00", ((TextView) row.findViewById(R.id.tv_wishlist_price)).getText().toString());
        TextView regular = row.findViewById(R.id.tv_wishlist_special);
        assertEquals("$499.00 struck", regular.getText() + ((regular.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? " struck" : ""));
        list(account).performItemClick(row, 0, 0);
        Intent product = shadowOf(account).getNextStartedActivity();
        assertEquals(SingleProductDrawerActivity.class.getName(), product.getComponent().getClassName());
        // A tap on the row opens SingleProductDrawerActivity for product 6.
        assertEquals(6, product.getIntExtra("item_id", 0));
        // The wishlist row reuses the tv_remove_address id for its remove control.
        row.findViewById(R.id.tv_remove_address).performClick();
        until(() -> list(account).getCount() == 0);
        assertTrue(api("method", "KanCart.Wishlist.View", "session", AppController.getInstance().sessionKey).toString()
                .contains("\"wishlist\":[]"));
    }

    @Test // login, forgotten password and address forms refuse empty required fields before asking the store
    public void formsRefuseEmptyRequiredFields() {
        NavigationDrawer home = launch(false);
        Login login = open(drawer(home, R.string.drawer_login), Login.class);
        // A single-space password counts as empty and is refused before any request.
        signIn(login, "demo@example.com", " ");
        assertEquals("* A required field was not filled ! ", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.tv_forget_pass).performClick();
        ForgetPassword forget = open(login, ForgetPassword.class);
        // Reset so the next latest toast can only come from ForgetPassword.
        ShadowToast.reset();
        forget.findViewById(R.id.btn_submit).performClick();
        assertEquals("* A required field was not filled ! ", ShadowToast.getTextOfLatestToast());
        // Login is still alive under ForgetPassword, so signing in there works without going back.
        signIn(login, "demo@example.com", "demo123");
        until(login::isFinishing);
        controller.pause().resume();
        UserAccount account = open(drawer(home, R.string.drawer_account), UserAccount.class);
        account.findViewById(R.id.btn_addresses).performClick();
        until(() -> list(account).getAdapter() instanceof ListAddressEntries.AddressAdapter);
        account.findViewById(R.id.img_addAddress).performClick();
        changeUserAddress form = open(account, changeUserAddress.class);
        ShadowToast.reset();
        ((TextView) form.findViewById(R.id.et_fname)).setText("Ann");
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("* A required field was not filled ! ", ShadowToast.getTextOfLatestToast());
        // Every refused screen stays open, and the address form keeps what was typed.
        assertTrue(!forget.isFinishing() && !form.isFinishing() && "Ann".equals(text(form, R.id.et_fname)));
    }

    @Test // a currency picked before a logout (which clears the saved one) still prices the cart after the account screen
    public void accountScreenKeepsTheSessionCurrency() throws Exception {
        api("method", "KanCart.ShoppingCart.Add", "item_id", "5", "qty", "1", "session", session());
        // The currency is set in memory only, with the symbol as an HTML entity, before account()
        // logs in again.
        Const.strCurrencyCode = "EUR";
        Const.strCurrency = "&#8364;";
        UserAccount account = account();
        until(() -> list(account).getAdapter() != null);
        NavigationDrawer home = controller.get();
        shadowOf(home).clickMenuItem(R.id.action_cart);
        // One unit of item 5 must be priced as 22.50 in euros, so the chosen currency survives
        // opening the account screen.
        until(() -> shows(home.getWindow().getDecorView(), "\u20ac" + Const.format.format(22.5)));
    }

    /**
     * Opens the address form that the click started, fills it and saves, then returns to the
     * account screen.
     */
    private void save(UserAccount account, String operation, String name, String city) {
        changeUserAddress form = open(account, changeUserAddress.class);
        assertEquals(operation, form.getIntent().getStringExtra("operation"));
        // For Edit it also waits until the first name is loaded from the existing address, so the
        // typed values are not overwritten by that load.
        until(() -> ((Spinner) form.findViewById(R.id.sp_country)).getCount() == 3
                && (operation.equals("Add") || ((TextView) form.findViewById(R.id.et_fname)).length() > 0));
        int[] ids = {R.id.et_fname, R.id.et_lname, R.id.et_tel, R.id.et_address1, R.id.et_city, R.id.et_pin, R.id.et_state};
        String[] values = {name, "Lee", "555-0111", "2 Side Road", city, "02101", "MA"};
        for (int i = 0; i < ids.length; i++) ((TextView) form.findViewById(ids[i])).setText(values[i]);
        form.findViewById(R.id.btn_save).performClick();
        back(account, form);
    }

    /**
     * The account screen shows orders, addresses and the wishlist in this one ListView.
     */
    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lv_order_list);
    }

    /**
     * Builds a fresh row view from the adapter, not the one on screen, so clicks on it go through
     * that view's own listeners.
     */
    private static View row(Activity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    /**
     * Depth-first search of the view tree for a shown TextView whose text equals the given string
     * exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Logs the demo account in through the store API and returns its session key.
     */
    private String session() throws Exception {
        return api("method", "KanCart.User.Login", "email", "demo@example.com", "pwd", "demo123").getJSONObject("info").getString("sessionkey");
    }

    private NavigationDrawer launch(boolean login) {
        // Saving credentials before the activity is built makes NavigationDrawer log in on start.
        if (login) prefs().edit().putString("pre_email", "demo@example.com").putString("pre_pass", "demo123").commit();
        controller = Robolectric.buildActivity(NavigationDrawer.class).setup();
        NavigationDrawer home = controller.get();
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // More than 4 rows means the drawer's categories have loaded.
        until(() -> list.getCount() > 4 && AppController.getInstance().isLogin == login);
        return home;
    }

    private UserAccount account() {
        NavigationDrawer home = launch(true);
        return open(drawer(home, R.string.drawer_account), UserAccount.class);
    }

    /**
     * Finds the drawer row whose label matches the string resource and clicks it.
     */
    private NavigationDrawer drawer(NavigationDrawer home, int row) {
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        int position = 0;
        while (!home.getString(row).equals(list.getAdapter().getItem(position))) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return home;
    }

    private static void signIn(Login login, String email, String password) {
        ((TextView) login.findViewById(R.id.etEmail)).setText(email);
        ((TextView) login.findViewById(R.id.etPass)).setText(password);
        login.findViewById(R.id.btnSingIn).performClick();
    }

    /**
     * Waits for the picker dialog to show its list, then clicks the given position.
     */
    private void pick(int position) {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.list_language) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_language);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    /**
     * The preference file where the screens keep the saved login and settings.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login_Preference", Context.MODE_PRIVATE);
    }
}
