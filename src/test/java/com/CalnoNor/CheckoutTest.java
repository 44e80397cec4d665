/*
 * Robolectric tests of checkout, run against the store backend StoreTest provides, with the
 * session field shared by the helpers. cart(n) logs the demo account in through the API, puts n
 * units of item 5 in its cart, adds a second address "2 Side Street", saves the credentials and
 * opens the cart on a fresh NavigationDrawer. checkout(n) continues to CheckOutActivity and waits
 * for the address step to fill. pay chooses a payment method by position (0 PayPal, 1 card, 2 cash
 * on delivery) and confirmed checks the finished order against the store.
 */
package com.CalnoNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CalnoNor.checkout.CheckOutActivity;
import com.CalnoNor.checkout.DeliveryMethod;
import com.CalnoNor.checkout.PaymentMethod;
import com.CalnoNor.checkout.SelectAddress;
import com.CalnoNor.checkout.paymentStep;
import com.CalnoNor.volley.AppController;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends StoreTest {
    /**
     * Session key from cart(), used by orders() and the cart checks.
     */
    private String session;

    @Test // cart -> checkout: details, both addresses, shipping, cash on delivery with a comment, confirm
    public void checkoutFromCart() throws Exception {
        CheckOutActivity co = checkout(2);
        // Both address steps start on the account's existing 1 Main Street address, and shipping
        // starts at Flat Rate.
        assertTrue(text(co, R.id.tv_step2_body).contains("1 Main Street"));
        assertEquals("Flat Rate", text(co, R.id.tv_step4_body));
        pickAddress(co, R.id.step2_header);
        assertTrue(text(co, R.id.tv_step2_body).contains("2 Side Street"));
        // Changing the payment address leaves the shipping address unchanged until it is picked
        // separately.
        assertTrue(text(co, R.id.tv_step3_body).contains("1 Main Street"));
        pickAddress(co, R.id.step3_header);
        assertTrue(text(co, R.id.tv_step3_body).contains("2 Side Street"));
        co.findViewById(R.id.step4_header).performClick();
        DeliveryMethod dm = open(co, DeliveryMethod.class);
        ListView methods = (ListView) dm.findViewById(R.id.lv_shipping_methods);
        // The currently chosen method is pre-checked; position 1 is Express Delivery.
        assertEquals(0, methods.getCheckedItemPosition());
        methods.performItemClick(null, 1, 1);
        back(co, dm);
        until(() -> text(co, R.id.tv_step4_body).equals("Express Delivery"));
        pay(co, 2, "Ring twice", null);
        assertEquals("Cash on Delivery", text(co, R.id.tv_step5_body));
        ListView review = (ListView) co.findViewById(R.id.lvcart);
        // The review list has four rows; the last one carries the total.
        assertEquals(4, review.getAdapter().getCount());
        assertEquals("$65.00", ((TextView) review.getAdapter().getView(3, null, review).findViewById(R.id.tv_label_value)).getText().toString());
        co.findViewById(R.id.btn_confirm).performClick();
        confirmed(co);
        JSONObject order = orders().getJSONObject(0);
        assertEquals("Cash on Delivery", order.getJSONObject("payment_method").getString("title"));
        assertEquals("Express Delivery", order.getJSONObject("shipping_method").getString("title"));
        assertEquals("2 Side Street", order.getJSONObject("billing_address").getString("address1"));
        assertEquals("2 Side Street", order.getJSONObject("shipping_address").getString("address1"));
        // The payment comment is stored on the order's first status entry.
        assertEquals("Ring twice", order.getJSONArray("order_status").getJSONObject(0).getString("comments"));
    }

    @Test // PayPal: the stand-in's page approves, paymentStep comes back paid, PayPalEC.Pay places the order
    public void payPal() throws Exception {
        CheckOutActivity co = checkout(1);
        pay(co, 0, "", null);
        co.findViewById(R.id.btn_confirm).performClick();
        until(() -> shadowOf(co).peekNextStartedActivity() != null);
        paymentStep ps = open(co, paymentStep.class);
        // With gateways set to paid, the PayPal page redirects to the return URL with a PayerID.
        server.setGatewaysPaid(true);
        String back = payPalPage(ps);
        assertTrue(back.startsWith("http://shop.example/?token=EC-") && back.contains("PayerID="));
        WebView web = (WebView) ps.findViewById(R.id.wv_payment);
        // The redirect target is handed straight to the WebViewClient, as a page load would do.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
        assertEquals(Activity.RESULT_OK, shadowOf(ps).getResultCode());
        // Going back delivers RESULT_OK to CheckOutActivity, which then completes the order.
        back(co, ps);
        confirmed(co);
        assertEquals("PayPal", orders().getJSONObject(0).getJSONObject("payment_method").getString("title"));
    }

    @Test // logged out: Register/Login opens the dialog, signing in there loads the checkout details
    public void loginFromDialog() throws Exception {
        info(api("method", "KanCart.ShoppingCart.Add", "item_id", "5", "qty", "1"));
        // Built directly without logging in, so the guest or register choice is visible.
        CheckOutActivity co = Robolectric.buildActivity(CheckOutActivity.class).setup().get();
        assertEquals(View.VISIBLE, co.findViewById(R.id.rg_userType).getVisibility());
        co.findViewById(R.id.rb_Register).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("demo@example.com");
        ((EditText) dialog.findViewById(R.id.etPass)).setText("demo123");
        dialog.findViewById(R.id.btnSingIn).performClick();
        until(() -> !text(co, R.id.tv_step2_body).isEmpty());
        // Signing in through the dialog closes it, hides the choice and fills both address steps
        // and shipping.
        assertFalse(dialog.isShowing());
        assertTrue(AppController.getInstance().isLogin);
        assertEquals(View.GONE, co.findViewById(R.id.rg_userType).getVisibility());
        assertTrue(text(co, R.id.tv_step3_body).contains("1 Main Street"));
        assertEquals("Flat Rate", text(co, R.id.tv_step4_body));
    }

    @Test // no order: an empty cart can't check out, a declined card and a cancelled PayPal page place nothing, an
    // unreachable store is told
    public void refusals() throws Exception {
        NavigationDrawer nav = cart(0);
        nav.findViewById(R.id.bCartSideBar_checkout).performClick();
        // An empty cart starts no activity and only shows a toast.
        assertNull(shadowOf(nav).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are no products in the cart"));
        CheckOutActivity co = checkout(1);
        pay(co, 1, "", new String[] {"Demo User", "4111111111111111", "12", "2030", "123"});
        co.findViewById(R.id.btn_confirm).performClick();
        // A declined card keeps the checkout open and places no order.
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("Your credit card was declined"));
        assertFalse(co.isFinishing());
        pay(co, 0, "", null);
        co.findViewById(R.id.btn_confirm).performClick();
        until(() -> shadowOf(co).peekNextStartedActivity() != null);
        paymentStep ps = open(co, paymentStep.class);
        WebView web = (WebView) ps.findViewById(R.id.wv_payment);
        // Without the paid flag the return URL has no PayerID, so paymentStep finishes with
        // RESULT_CANCELED.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, payPalPage(ps));
        assertTrue(ps.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ps).getResultCode());
        // Only the order the account already had exists, and the cart still holds its 1 item.
        assertEquals(1, orders().length());
        assertEquals(1, info(api("method", "KanCart.ShoppingCart.Get", "session", session)).getInt("cart_items_count"));
        pay(co, 2, "", null);
        // Stopping the server makes the confirm request fail with the generic message.
        server.stop();
        co.findViewById(R.id.btn_confirm).performClick();
        until(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(co.isFinishing());
    }

    private NavigationDrawer cart(int n) throws Exception {
        session = info(api("method", "KanCart.User.Login", "email", "demo@example.com", "pwd", "demo123")).getString("sessionkey");
        // For n = 0 nothing is added, which leaves the cart empty.
        if (n > 0) info(api("method", "KanCart.ShoppingCart.Add", "session", session, "item_id", "5", "qty", "" + n));
        // Together with the account's own address this makes the 2 addresses pickAddress expects.
        info(api("method", "KanCart.User.Address.Add", "session", session, "firstname", "Demo", "lastname", "User",
                "address1", "2 Side Street", "city", "Boston", "postcode", "02101", "country_id", "223"));
        AppController app = AppController.getInstance();
        app.getSharedPreferences(app.getString(R.string.login_Preference), 0).edit()
                .putString(app.getString(R.string.pre_email), "demo@example.com")
                .putString(app.getString(R.string.pre_pass), "demo123").commit();
        NavigationDrawer nav = Robolectric.setupActivity(NavigationDrawer.class);
        until(() -> app.isLogin);
        shadowOf(nav).clickMenuItem(R.id.action_cart);
        // Running the main looper lets the cart's loading dialog appear before it is captured.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        until(() -> !loading.isShowing() && app.cartItem == n);
        // A non-empty cart shows 4 rows in the side list.
        assertEquals(n == 0 ? 0 : 4, ((ListView) nav.findViewById(R.id.lvMainNav_lvCart)).getCount());
        return nav;
    }

    private CheckOutActivity checkout(int n) throws Exception {
        NavigationDrawer nav = cart(n);
        nav.findViewById(R.id.bCartSideBar_checkout).performClick();
        CheckOutActivity co = open(nav, CheckOutActivity.class);
        // Logged in, so the guest or register choice stays hidden.
        assertEquals(View.GONE, co.findViewById(R.id.rg_userType).getVisibility());
        until(() -> !text(co, R.id.tv_step2_body).isEmpty());
        return co;
    }

    private void pickAddress(CheckOutActivity co, int step) {
        co.findViewById(step).performClick();
        SelectAddress sa = open(co, SelectAddress.class);
        ListView list = (ListView) sa.findViewById(R.id.lv_address);
        until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the added 2 Side Street address.
        list.performItemClick(null, 1, 1);
        back(co, sa);
        until(() -> text(co, step == R.id.step2_header ? R.id.tv_step2_body : R.id.tv_step3_body).contains("2 Side"));
    }

    private void pay(CheckOutActivity co, int pos, String comment, String[] card) {
        co.findViewById(R.id.step5_header).performClick();
        PaymentMethod pm = open(co, PaymentMethod.class);
        ((ListView) pm.findViewById(R.id.lv_payment_methods)).performItemClick(null, pos, pos);
        // Card fields are visible only for the card method; card is null for the others.
        assertEquals(card == null ? View.GONE : View.VISIBLE, pm.findViewById(R.id.lv_card).getVisibility());
        int[] ids = {R.id.et_card_owner, R.id.et_card_number, R.id.et_expiry_month, R.id.et_expiry_year, R.id.et_card_cvc};
        for (int k = 0; card != null && k < ids.length; k++) ((EditText) pm.findViewById(ids[k])).setText(card[k]);
        ((EditText) pm.findViewById(R.id.et_comments)).setText(comment);
        pm.findViewById(R.id.btn_continue).performClick();
        back(co, pm);
        // After continuing, the final review step is shown.
        assertEquals(View.VISIBLE, co.findViewById(R.id.step6_body).getVisibility());
    }

    private void confirmed(CheckOutActivity co) throws Exception {
        until(co::isFinishing);
        // The success toast, a return to NavigationDrawer and an empty cart on both the app and
        // the store.
        assertEquals("SUCCESSFULLY ORDER CONFIRM", ShadowToast.getTextOfLatestToast());
        assertEquals(NavigationDrawer.class.getName(), shadowOf(co).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, AppController.getInstance().cartItem);
        assertEquals(0, info(api("method", "KanCart.ShoppingCart.Get", "session", session)).getInt("cart_items_count"));
        // Two orders: the one the account already had plus the new one.
        assertEquals(2, orders().length());
    }

    private static String payPalPage(paymentStep ps) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ps.getIntent().getStringExtra("paypal_redirect_url")).openConnection();
        // Redirects are not followed, so the 302's Location, the return URL, can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private JSONArray orders() throws Exception {
        return info(api("method", "KanCart.Orders.Get", "session", session)).getJSONArray("orders");
    }

    private static JSONObject info(JSONObject answer) throws Exception {
        // The whole answer is the failure message, so a refused call shows the store's reply.
        assertEquals(answer.toString(), "success", answer.getString("result"));
        return answer.getJSONObject("info");
    }
}
