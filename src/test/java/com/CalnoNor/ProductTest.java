/*
 * Drives the product, similar-items, review, wishlist and cart screens under Robolectric, checking
 * both on-screen text and the store's own state read back through the inherited api helper. Most
 * tests reach a product through home, which waits for the hot-deal strip, and hotDeal or product,
 * which wait until a product name is filled in. Option pickers are found by their label through
 * option and chosen with pick, which opens the popup dialog and clicks a radio, a checkbox or a
 * plain row. Screen assertions go through text, which joins the shown TextViews in tree order, one
 * per line.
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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.CalnoNor.checkout.CheckOutActivity;
import com.CalnoNor.model.CartOperation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.sephiroth.android.library.widget.HListView;

public class ProductTest extends StoreTest {

    // A hot deal opens the product: images, thumbnails, zoom, info, reviews, select and radio pickers.
    @Test
    public void productScreenShowsImagesInfoReviewsAndPickers() {
        // Index 0 is the first item of the hot-deal strip; its screen must show the name, both
        // prices and the stock state.
        SingleProductDrawerActivity a = hotDeal(0);
        String shown = text(a.findViewById(R.id.sc_main));
        assertTrue(shown, shown.contains("Classic T-Shirt") && shown.contains("$14.99") && shown.contains("$19.99")
                && shown.contains("In Stock"));
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // The thumbnail row is the first child of the options container; three images give three
        // pager pages and three thumbnails.
        ViewGroup thumbs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.lvView_product_color_options)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, thumbs.getChildCount());
        // Tapping the third thumbnail must move the pager to page 2.
        thumbs.getChildAt(2).performClick();
        until(() -> pager.getCurrentItem() == 2);
        // Moving the pager without animation must in turn highlight thumbnail 1, seen as its image
        // view gaining a background.
        pager.setCurrentItem(1, false);
        until(() -> thumbs.getChildAt(1).findViewById(R.id.ivSingleThumbNail_image).getBackground() != null);
        // ViewPager keeps neighbouring pages attached and its child order does not follow page
        // index, so the visible page is the child whose left edge equals the current scroll
        // offset.
        View page = null;
        for (int k = 0; k < pager.getChildCount(); k++) {
            if (pager.getChildAt(k).getLeft() == pager.getScrollX()) page = pager.getChildAt(k);
        }
        page.findViewById(R.id.ivImageSlide).performClick();
        // The zoom screen must receive all three images and open on the same page, index 1.
        ViewPager zoomed = (ViewPager) open(a, ZoomInActivity.class).findViewById(R.id.zoom_pager);
        assertEquals(3, zoomed.getAdapter().getCount());
        assertEquals(1, zoomed.getCurrentItem());

        a.findViewById(R.id.ivView_product_info).performClick();
        assertTrue(a.findViewById(R.id.svView_product_scroll_info).isShown());
        assertTrue(text(a.findViewById(R.id.tvView_product_info)).contains("Soft cotton t-shirt"));
        a.findViewById(R.id.ivView_product_comment).performClick();
        ListView comments = (ListView) a.findViewById(R.id.lvView_product_comments);
        // The comments tab hides the image pager; two reviews come from the store data.
        assertTrue(comments.isShown() && !pager.isShown());
        assertEquals(2, comments.getAdapter().getCount());

        // Index 1 in each popup gives the second entry, M for Size and Blue for Color.
        pick(a, "Size", 1);
        pick(a, "Color", 1);
        assertEquals("M", option(a, "Size").getText().toString());
        assertEquals("Blue", option(a, "Color").getText().toString());
        ((View) option(a, "Color").getParent()).performClick();
        assertTrue(((RadioButton) popup().getChildAt(1).findViewById(R.id.rdo)).isChecked());
    }

    // A required option left empty is refused; chosen, and changed after Similar and back, the product goes
    // to the cart with the last pick and the count follows.
    @Test
    public void addToCartRefusesAnEmptyRequiredOptionThenAdds() throws Exception {
        // The third strip item carries a required Storage option.
        SingleProductDrawerActivity a = hotDeal(2);
        // With Storage unset the add is refused with a toast, and the store's cart count stays 0.
        a.findViewById(R.id.bView_product_add_to_cart).performClick();
        assertEquals("Storage required!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cart("").getInt("cart_items_count"));
        // Picking, leaving for Similar and coming back rebuilds the option list, so the wait below
        // lets it refill before the second pick.
        pick(a, "Storage", 0);
        a.findViewById(R.id.bView_product_similar).performClick();
        until(() -> a.findViewById(R.id.lvShopItems) != null);
        a.onBackPressed();
        until(() -> a.findViewById(R.id.lvoption) != null && ((ViewGroup) a.findViewById(R.id.lvoption)).getChildCount() > 0);
        // The cart line must carry this later pick, 128 GB, not the first one, and its price of
        // 529.
        pick(a, "Storage", 1);
        assertEquals("128 GB", option(a, "Storage").getText().toString());
        a.findViewById(R.id.bView_product_add_to_cart).performClick();
        until(() -> text(a.getWindow().getDecorView()).contains("Cart (1)"));
        assertEquals("Smartphone X added in cart", ShadowToast.getTextOfLatestToast());
        JSONObject line = cart("").getJSONArray("cart_items").getJSONObject(0);
        assertEquals("Storage: 128 GB", line.getString("display_skus"));
        assertEquals(529, line.getDouble("item_price"), 0.001);
    }

    // Similar lists the related products, two a row; a tap opens one.
    @Test
    public void similarProductsOpenTheirScreen() {
        SingleProductDrawerActivity a = hotDeal(0);
        a.findViewById(R.id.bView_product_similar).performClick();
        until(() -> a.findViewById(R.id.lvShopItems) != null && ((ListView) a.findViewById(R.id.lvShopItems)).getChildCount() > 0);
        // The header shows the current product's full name, while list cells cut names to nine
        // characters plus "...", as in "V-Neck T-...".
        assertEquals("Classic T-Shirt", text(a, R.id.tvSimilar_name));
        ListView similar = (ListView) a.findViewById(R.id.lvShopItems);
        // The adapter holds one row because products sit two to a row, here V-Neck T-Shirt and
        // Wool Scarf.
        assertEquals(1, similar.getAdapter().getCount());
        String shown = text(similar);
        assertTrue(shown, shown.contains("V-Neck T-...") && shown.contains("Wool Scar...") && shown.contains("$17.50")
                && shown.contains("$25.00"));
        // The second column of row 0 opens the second product.
        similar.getChildAt(0).findViewById(R.id.llsingle_item_col2).performClick();
        assertEquals("Wool Scarf", text(product(a), R.id.tvView_product_name));
    }

    // An empty review is refused; a written one is stored and shown back on the product screen.
    @Test
    public void reviewFromTheMenuIsRefusedEmptyThenStoredAndShown() {
        SingleProductDrawerActivity a = hotDeal(0);
        // The review form is opened from the options menu, not from a button on the product
        // screen.
        shadowOf(a).clickMenuItem(R.id.action_review);
        until(() -> a.findViewById(R.id.btnComment_save) != null);
        // Saving with an empty review is refused by a toast before anything is sent.
        a.findViewById(R.id.btnComment_save).performClick();
        assertEquals("Your Name or Review are Required...", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.editText_comment)).setText("Fits well");
        ((RatingBar) a.findViewById(R.id.ratinProduct)).setRating(4);
        a.findViewById(R.id.btnComment_save).performClick();
        // showedToast matches the text exactly, so the leading space in the message is part of the
        // check.
        until(() -> ShadowToast.showedToast(" Review has been submitted to the webmaster for approval"));
        a.findViewById(R.id.btnComment_cancel).performClick();
        until(() -> a.findViewById(R.id.lvView_product_comments) != null
                && ((ListView) a.findViewById(R.id.lvView_product_comments)).getAdapter() != null);
        // After cancel the comments tab must list three reviews, the stored two plus the new one,
        // and show the rating as the text 3.
        a.findViewById(R.id.ivView_product_comment).performClick();
        ListView comments = (ListView) a.findViewById(R.id.lvView_product_comments);
        assertEquals(3, comments.getAdapter().getCount());
        until(() -> text(comments).contains("Fits well"));
        assertEquals("3", text(a, R.id.tvView_Rating));
    }

    // The heart asks for login, then adds and removes the product in the store's wishlist.
    @Test
    public void wishlistAsksForLoginThenAddsAndRemoves() throws Exception {
        SingleProductDrawerActivity a = hotDeal(0);
        ImageView love = (ImageView) a.findViewById(R.id.ivView_product_love);
        // The first tap on the heart while logged out opens Login instead of changing the
        // wishlist.
        love.performClick();
        logIn(open(a, Login.class));
        love.performClick();
        // getCreatedFromResId tells which drawable resource the heart now shows; love_red marks
        // the product as saved.
        until(() -> shadowOf(love.getDrawable()).getCreatedFromResId() == R.drawable.love_red);
        // The store-side wishlist is read independently, so 6 was already there and product 1 is
        // appended after it.
        assertEquals("[6,1]", wishlist());
        love.performClick();
        until(() -> shadowOf(love.getDrawable()).getCreatedFromResId() == R.drawable.love);
        assertEquals("[6]", wishlist());
    }

    // Cart lines and totals, quantity, remove, coupons, checkout through Login to CheckOutActivity.
    @Test
    public void cartChangesQuantityRemovesTakesCouponsAndChecksOut() throws Exception {
        // Two products are added through the store API before the activity starts, so the cart
        // screen must load them rather than track local adds.
        api("method", "KanCart.ShoppingCart.Add", "item_id", "4");
        api("method", "KanCart.ShoppingCart.Add", "item_id", "7");
        NavigationDrawer nav = home();
        ListView list = cartView(nav);
        assertEquals(5, list.getAdapter().getCount());
        String shown = text(list);
        assertTrue(shown, shown.contains("Denim Jacket") && shown.contains("Smartphone Mini") && shown.contains("$398.00"));
        // Choosing dialog item 2 for the first line's quantity must update that line and the
        // totals; the two amounts checked are $596.00 and $297.00.
        list.getChildAt(0).findViewById(R.id.llCartItem_Qty).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        until(() -> text(list).contains("$596.00"));
        assertTrue(text(list).contains("$297.00"));
        // Removing the second line drops the adapter from five rows to four and its product from
        // the list.
        list.getChildAt(1).findViewById(R.id.img_delete).performClick();
        until(() -> list.getAdapter().getCount() == 4);
        assertFalse(text(list).contains("Smartphone Mini"));

        nav.findViewById(R.id.ll_coupon).performClick();
        // An empty code is refused locally; NOPE reaches the store and its rejection is shown with
        // the code in quotes.
        nav.findViewById(R.id.btn_apply_coupon).performClick();
        assertEquals("Warning: Please enter a coupon code!", ShadowToast.getTextOfLatestToast());
        EditText code = (EditText) nav.findViewById(R.id.edt_cupon_code);
        code.setText("NOPE");
        nav.findViewById(R.id.btn_apply_coupon).performClick();
        until(() -> ShadowToast.showedToast("The coupon code \"NOPE\" is not valid."));
        // SAVE10 on a $297.00 subtotal gives a $29.70 discount, 297.00 × 0.10, and a $267.30
        // total, 297.00 − 29.70, both shown in the list.
        code.setText("SAVE10");
        nav.findViewById(R.id.btn_apply_coupon).performClick();
        until(() -> list.isShown() && text(list).contains("Discount (SAVE10)"));
        assertTrue(text(list).contains("$-29.70") && text(list).contains("$267.30"));

        // Checkout while logged out goes to Login first; after logging in and returning, the same
        // button starts CheckOutActivity, read from the next started intent.
        nav.findViewById(R.id.bCartSideBar_checkout).performClick();
        Login l = open(nav, Login.class);
        logIn(l);
        back(nav, l);
        nav.findViewById(R.id.bCartSideBar_checkout).performClick();
        assertEquals(CheckOutActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
    }

    // Rules: optional options may stay empty; multiple_select toggles; input takes only typed text, sent as typed.
    @Test
    public void optionalPickersMultipleSelectAndInputGoToTheCart() throws Exception {
        NavigationDrawer nav = home();
        // The offer banner leads to a product list; the first cell opens a product whose options
        // are all optional.
        nav.findViewById(R.id.imgOffer).performClick();
        until(() -> nav.findViewById(R.id.lvShopItems) != null && ((ListView) nav.findViewById(R.id.lvShopItems)).getChildCount() > 0);
        ((ListView) nav.findViewById(R.id.lvShopItems)).getChildAt(0).findViewById(R.id.llsingle_item_col1).performClick();
        SingleProductDrawerActivity a = product(nav);
        // Adding with nothing picked must succeed, so the cart count reaches 1.
        a.findViewById(R.id.bView_product_add_to_cart).performClick();
        until(() -> text(a.getWindow().getDecorView()).contains("Cart (1)"));
        // Extras is multiple-select: the second entry is picked twice, so the second pick unchecks
        // it again and only Hood remains.
        pick(a, "Extras", 0);
        pick(a, "Extras", 1);
        pick(a, "Extras", 1);
        assertEquals("Hood", option(a, "Extras").getText().toString());
        ((View) option(a, "Name tag").getParent()).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // OK on an empty input keeps the dialog open, since only typed text is accepted.
        input.findViewById(R.id.btnOk).performClick();
        assertTrue(input.isShowing());
        ((EditText) input.findViewById(R.id.edtValue)).setText("Ann \"Jr\"");
        input.findViewById(R.id.btnOk).performClick();
        assertFalse(input.isShowing());
        assertEquals("Ann \"Jr\"", option(a, "Name tag").getText().toString());
        a.findViewById(R.id.bView_product_add_to_cart).performClick();
        until(() -> text(a.getWindow().getDecorView()).contains("Cart (2)"));
        // The line at index 1 is this add, as index 0 holds the earlier add with no options.
        JSONObject line = cart("").getJSONArray("cart_items").getJSONObject(1);
        assertEquals("Extras: Hood, Name tag: Ann \"Jr\"", line.getString("display_skus"));
        assertEquals(94, line.getDouble("item_price"), 0.001);
    }

    // Rules: cart amounts stay in the saved currency after a change, the count follows, an empty cart cannot check out.
    @Test
    public void cartKeepsTheSavedCurrencyAndCountAndRefusesAnEmptyCheckout() throws Exception {
        api("method", "KanCart.ShoppingCart.Add", "item_id", "4");
        // The currency is saved before the activity starts; the symbol is stored as an HTML entity
        // and must render as €.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_Preference", 0).edit()
                .putString("pre_currency", "&#8364;").putString("pre_currencyCode", "EUR").commit();
        NavigationDrawer nav = home();
        ListView list = cartView(nav);
        assertTrue(text(list).contains("\u20ac89.10"));
        // Quantity item 1 doubles the line, so the shown amount goes from €89.10 to €178.20, 2 ×
        // 89.10, and the count to 2.
        list.getChildAt(0).findViewById(R.id.llCartItem_Qty).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> text(nav.getWindow().getDecorView()).contains("Cart (2)"));
        String shown = text(list);
        assertTrue(shown, shown.contains("\u20ac178.20") && !shown.contains("198.00"));
        // Deleting the only line leaves the list without an adapter, which is what the wait
        // watches for.
        list.getChildAt(0).findViewById(R.id.img_delete).performClick();
        until(() -> list.getAdapter() == null);
        assertTrue(text(nav.getWindow().getDecorView()).contains("Cart (0)"));
        // With an empty cart checkout is refused by a toast and no activity is started.
        nav.findViewById(R.id.bCartSideBar_checkout).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are no products in the cart"));
        assertEquals(null, shadowOf(nav).getNextStartedActivity());
    }

    // Rules: the product screen and Similar come back after a recreate; Similar shows the selling prices.
    @Test
    public void productAndSimilarComeBackAfterRecreate() {
        // The product is opened through a controller built from the started intent so that the
        // test can recreate it.
        SingleProductDrawerActivity a = hotDeal(2);
        a.findViewById(R.id.bView_product_similar).performClick();
        until(() -> a.findViewById(R.id.lvShopItems) != null && ((ListView) a.findViewById(R.id.lvShopItems)).getChildCount() > 0);
        ((ListView) a.findViewById(R.id.lvShopItems)).getChildAt(0).findViewById(R.id.llsingle_item_col1).performClick();
        ActivityController<SingleProductDrawerActivity> c = Robolectric.buildActivity(SingleProductDrawerActivity.class,
                shadowOf(a).getNextStartedActivity()).setup();
        // Each recreate must bring back the same product, Smartphone Mini, by name.
        until(() -> text(c.get(), R.id.tvView_product_name).equals("Smartphone Mini"));
        c.recreate();
        until(() -> text(c.get(), R.id.tvView_product_name).equals("Smartphone Mini"));
        c.get().findViewById(R.id.bView_product_similar).performClick();
        until(() -> c.get().findViewById(R.id.lvShopItems) != null
                && ((ListView) c.get().findViewById(R.id.lvShopItems)).getChildCount() > 0);
        String shown = text(c.get().findViewById(R.id.lvShopItems));
        // Similar must show the selling price, $449.00, and no amount containing 499.
        assertTrue(shown, shown.contains("Smartphon...") && shown.contains("$449.00") && !shown.contains("499"));
        // Recreating while Similar is open must still return to the product name.
        c.recreate();
        until(() -> text(c.get(), R.id.tvView_product_name).equals("Smartphone Mini"));
    }

    // Rules: the cart comes back after a recreate; a cart operation answers its own caller; with the store
    // unreachable a removal is told as failed, and checkout before the cart has loaded is refused.
    @Test
    public void cartComesBackAfterRecreateAndTellsOfFailures() throws Exception {
        api("method", "KanCart.ShoppingCart.Add", "item_id", "4");
        ActivityController<NavigationDrawer> c = Robolectric.buildActivity(NavigationDrawer.class).setup();
        // commitNow attaches the cart fragment at once, so it exists when the activity is
        // recreated.
        c.get().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new CartView(c.get())).commitNow();
        c.recreate();
        NavigationDrawer nav = c.get();
        ListView list = cartView(nav);
        String[] got = new String[2];
        // Only the first operation asks for the cart; the second only has a listener, so its
        // result must stay null, showing an answer goes to its own caller.
        CartOperation first = new CartOperation(nav);
        first.setCartListener(r -> got[0] = r);
        first.getCart();
        new CartOperation(nav).setCartListener(r -> got[1] = r);
        until(() -> got[0] != null || got[1] != null);
        assertNull(got[1]);
        // With the server stopped the removal fails, the failure toast appears and the line stays
        // listed.
        server.stop();
        list.getChildAt(0).findViewById(R.id.img_delete).performClick();
        until(() -> ShadowToast.showedToast("Something went wrong. Please try again."));
        assertTrue(text(list).contains("Denim Jacket"));
        // Reopening the cart while the store is unreachable leaves it unloaded, so checkout is
        // refused and nothing starts.
        shadowOf(nav).clickMenuItem(R.id.action_cart);
        shadowOf(Looper.getMainLooper()).idle();
        nav.findViewById(R.id.bCartSideBar_checkout).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are no products in the cart"));
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    /**
     * Opens the cart from the menu and waits for at least one laid-out row, since the list fills
     * only after the cart loads.
     */
    private ListView cartView(NavigationDrawer nav) {
        shadowOf(nav).clickMenuItem(R.id.action_cart);
        until(() -> nav.findViewById(R.id.lvMainNav_lvCart) != null
                && ((ListView) nav.findViewById(R.id.lvMainNav_lvCart)).getChildCount() > 0);
        return (ListView) nav.findViewById(R.id.lvMainNav_lvCart);
    }

    /**
     * Uses the demo credentials the store accepts; the wait ends when Login finishes itself after
     * a successful sign-in.
     */
    private static void logIn(Login login) {
        ((EditText) login.findViewById(R.id.etEmail)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.etPass)).setText("demo123");
        login.findViewById(R.id.btnSingIn).performClick();
        until(login::isFinishing);
    }

    /**
     * Reads the store's cart directly through the API for the given session and returns its info
     * object, independent of the screen.
     */
    private JSONObject cart(String session) throws Exception {
        return api("method", "KanCart.ShoppingCart.Get", "session", session).getJSONObject("info");
    }

    /**
     * Logs in through the API for a session key, then joins the wishlist's product ids in store
     * order; ids 6 and 1 give "[6,1]", an empty list gives "[]".
     */
    private String wishlist() throws Exception {
        String session = api("method", "KanCart.User.Login", "email", "demo@example.com", "pwd", "demo123")
                .getJSONObject("info").getString("sessionkey");
        JSONArray w = api("method", "KanCart.Wishlist.View", "session", session).getJSONObject("info").getJSONArray("wishlist");
        StringBuilder ids = new StringBuilder();
        for (int k = 0; k < w.length(); k++) ids.append(k == 0 ? "" : ",").append(w.getJSONObject(k).getInt("product_id"));
        return "[" + ids + "]";
    }

    /**
     * More than two items must be in the strip, because hotDeal is called with index 2.
     */
    private NavigationDrawer home() {
        NavigationDrawer nav = Robolectric.setupActivity(NavigationDrawer.class);
        until(() -> strip(nav) != null && strip(nav).getChildCount() > 2);
        return nav;
    }

    /**
     * Returns the container holding the strip's item views, or null while the strip view or its
     * first child is not there yet.
     */
    private static ViewGroup strip(NavigationDrawer nav) {
        HListView strip = (HListView) nav.findViewById(R.id.list_hot_deals);
        return strip == null ? null : (ViewGroup) strip.getChildAt(0);
    }

    private SingleProductDrawerActivity hotDeal(int deal) {
        NavigationDrawer nav = home();
        strip(nav).getChildAt(deal).findViewById(R.id.llsingle_item_col1).performClick();
        return product(nav);
    }

    /**
     * open yields the started product activity; the name being non-empty marks that its data has
     * loaded.
     */
    private static SingleProductDrawerActivity product(Activity from) {
        SingleProductDrawerActivity a = open(from, SingleProductDrawerActivity.class);
        until(() -> ((TextView) a.findViewById(R.id.tvView_product_name)).length() > 0);
        return a;
    }

    /**
     * Searches two levels under the options list; a matching row is a ViewGroup whose child 1 is
     * the label and child 0 the value shown, and a missing label fails the test.
     */
    private static TextView option(Activity a, String name) {
        ViewGroup outer = (ViewGroup) a.findViewById(R.id.lvoption);
        for (int i = 0; i < outer.getChildCount(); i++) {
            ViewGroup inner = (ViewGroup) outer.getChildAt(i);
            for (int j = 0; j < inner.getChildCount(); j++) {
                View row = inner.getChildAt(j);
                if (row instanceof ViewGroup && name.equals(((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString())) {
                    return (TextView) ((ViewGroup) row).getChildAt(0);
                }
            }
        }
        throw new AssertionError("no option " + name);
    }

    /**
     * The popup is the most recently shown dialog, and its rows exist only after layout, hence the
     * wait.
     */
    private static ListView popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        until(() -> ((ListView) d.findViewById(R.id.lvColorPopup_color)).getChildCount() > 0);
        return (ListView) d.findViewById(R.id.lvColorPopup_color);
    }

    /**
     * The value view's parent is the clickable row that opens the popup; radio and checkbox rows
     * are clicked and the dialog closed here, while other rows go through performItemClick.
     */
    private static void pick(Activity a, String name, int k) {
        ((View) option(a, name).getParent()).performClick();
        ListView list = popup();
        View row = list.getChildAt(k);
        View button = row.findViewById(R.id.rdo) != null ? row.findViewById(R.id.rdo) : row.findViewById(R.id.chk);
        if (button != null) {
            button.performClick();
            ShadowDialog.getLatestDialog().dismiss();
        } else {
            list.performItemClick(row, k, 0);
        }
        // Idling the main looper runs work posted by the click so the new selection is visible to
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Children are visited even when their parent is not shown, but isShown fails for them too, so
     * only visible texts are collected, buttons and edit fields included.
     */
    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v.isShown() && v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    // The review form comes back after a recreate; a review the store can't be reached for says so.
    @Test
    public void reviewFormSurvivesRecreateAndReportsAFailedPost() {
        // Built straight from an intent with item_id 5 so the controller can recreate it; the
        // recreated instance comes from c.get().
        var c = Robolectric.buildActivity(SingleProductDrawerActivity.class, new android.content.Intent().putExtra("item_id", 5)).setup();
        shadowOf(c.get()).clickMenuItem(R.id.action_review);
        until(() -> c.get().findViewById(R.id.btnComment_save) != null);
        c.recreate();
        SingleProductDrawerActivity a = c.get();
        until(() -> ((TextView) a.findViewById(R.id.tvView_product_name)).length() > 0);
        shadowOf(a).clickMenuItem(R.id.action_review);
        until(() -> a.findViewById(R.id.btnComment_save) != null);
        ((EditText) a.findViewById(R.id.editText_comment)).setText("Fits well");
        // The server is stopped only after the form is filled, so the save fails with the
        // request_failed message and the typed review stays in the field.
        server.stop();
        a.findViewById(R.id.btnComment_save).performClick();
        until(() -> a.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Fits well", ((EditText) a.findViewById(R.id.editText_comment)).getText().toString());
    }
}
