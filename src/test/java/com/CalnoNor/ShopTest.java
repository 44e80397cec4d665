/*
 * Robolectric tests of the shop's main screens, run against the local StoreServer that StoreTest
 * starts for each test. Each test launches NavigationDrawer and waits until the home screen has
 * loaded. It then drives views directly with clicks, item clicks, selections and layout passes,
 * and polls with until for the asynchronous loads to appear. The helpers at the end cover the
 * repeated steps: notebooks opens the second popular category and waits for its first page, and
 * names turns a grid or list adapter into product names. pick and doneThenCancel run the filter
 * screens, whose results reach the calling screen only through StoreTest.back.
 */
package com.CalnoNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.CalnoNor.volley.AppController;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopTest extends StoreTest {

    /** Saved settings and login restored; home sections and strip from the store; a popular category opens its list, and leaving home stops its slide timer. */
    @Test
    public void home() {
        // Timer threads are counted before launch, so the last line can check that the home slide
        // timer is gone again, whatever other threads are already running.
        long timers = timers();
        // The preferences are written before the launch, so the app starts with euro currency,
        // German language and a stored login. The symbol is stored as an HTML entity, and the
        // price row further down is expected to show the euro sign.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_Preference", 0).edit()
                .putString("pre_currency", "&#8364;").putString("pre_currencyCode", "EUR").putString("pre_language", "de")
                .putString("pre_email", "demo@example.com").putString("pre_pass", "demo123").commit();
        NavigationDrawer nav = launch();
        assertEquals(3, ((ViewPager) nav.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Exclusives", text(nav, R.id.special_label));
        assertEquals(1, count(nav, R.id.lvSpecial));
        assertEquals("Category Offers", text(nav, R.id.label_offer));
        assertEquals(3, count(nav, R.id.listOffer));
        assertEquals(2, count(nav, R.id.popoulat_category_list));
        assertEquals(4, count(nav, R.id.popoulat_category_grid));
        // row() returns the LinearLayout inside the HListView, so its child count is the number of
        // item views the adapter produced.
        assertEquals(8, row(nav, R.id.list_hot_deals).getChildCount());
        assertEquals(4, row(nav, R.id.hlv_manufacturer).getChildCount());
        assertTrue(nav.findViewById(R.id.imgOffer).isShown());
        ListView drawer = (ListView) nav.findViewById(R.id.left_drawer);
        // The drawer fills asynchronously. A seventh entry that reads Logout shows that the stored
        // login was used.
        until(() -> drawer.getAdapter().getCount() == 7 && drawer.getAdapter().getItem(6).equals("Logout"));
        // The category is German here because the saved language is de. The same entry reads
        // Stationery in categories().
        assertEquals("Schreibwaren", drawer.getAdapter().getItem(3));
        ListView lv = notebooks(nav);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShopActivity);
        assertEquals("Notebook No. 01", names(lv).get(0));
        // The first row's price carries the euro sign from the saved currency, not the $ default
        // that StoreTest sets.
        assertEquals("\u20ac4.05", text(lv.getAdapter().getView(0, null, lv), R.id.tvshop_single_price1));
        // Leaving home must end the slide timer's thread, which brings the count back to the value
        // taken at the start.
        until(() -> timers() == timers);
    }

    /** The drawer lists the store's categories; a parent falls back to its subcategories, which open alike. */
    @Test
    public void categories() {
        NavigationDrawer nav = launch();
        ListView drawer = (ListView) nav.findViewById(R.id.left_drawer);
        // The test waits for all seven drawer entries before clicking. Otherwise the positions
        // below could point at entries that are not there yet.
        until(() -> drawer.getAdapter().getCount() == 7);
        assertEquals("Clothing", drawer.getAdapter().getItem(1));
        assertEquals("Electronics", drawer.getAdapter().getItem(2));
        assertEquals("Stationery", drawer.getAdapter().getItem(3));
        // Only the position matters to performItemClick here, so no row view is passed.
        drawer.performItemClick(null, 1, 0);
        until(() -> names(list(nav)).equals(List.of("Wool Scarf")));
        drawer.performItemClick(null, 2, 0);
        // Electronics is a parent, so its list shows its subcategories as items instead of
        // products.
        until(() -> names(list(nav)).equals(List.of("Phones", "Headphones")));
        // While the list holds subcategories, the sort bar is gone.
        assertEquals(View.GONE, nav.findViewById(R.id.ll_sort).getVisibility());
        // The first column of the first row is Phones. Clicking it lists that subcategory's
        // products and sets the title to its name.
        list(nav).getAdapter().getView(0, null, list(nav)).findViewById(R.id.llsingle_item_col1).performClick();
        until(() -> names(list(nav)).equals(List.of("Smartphone X", "Smartphone Mini")));
        assertEquals("Phones", nav.getTitle().toString());
    }

    /** Grid/list switch, a sort order, and the next page on scrolling to the end. */
    @Test
    public void productList() {
        NavigationDrawer nav = launch();
        ListView lv = notebooks(nav);
        // The grid puts two products on each row. The first page's 20 products therefore make 10
        // rows, and switching to one product per row makes 20.
        assertEquals(10, lv.getAdapter().getCount());
        nav.findViewById(R.id.ll_view_type).performClick();
        assertEquals(20, lv.getAdapter().getCount());
        ImageView icon = (ImageView) nav.findViewById(R.id.iv_view_type);
        // After the switch to one product per row, the button shows the grid icon.
        assertEquals(R.drawable.gridview, shadowOf(icon.getDrawable()).getCreatedFromResId());
        nav.findViewById(R.id.ll_view_type).performClick();
        assertEquals(10, lv.getAdapter().getCount());
        // Selecting the last grid row asks for the next page. 25 products in all, two per row,
        // give 13 rows: 12 full rows and one half row.
        lv.setSelection(9);
        until(() -> lv.getAdapter().getCount() == 13);
        assertEquals("Notebook No. 25", names(lv).get(24));
        assertEquals(25, names(lv).size());
        // A sort dialog is opened here.
        nav.findViewById(R.id.ll_sort).performClick();
        Dialog sort = ShadowDialog.getLatestDialog();
        ListView orders = (ListView) sort.findViewById(R.id.lvColorPopup_color);
        assertEquals(7, orders.getAdapter().getCount());
        // Picking an order reloads from the first page, so the list drops back to 20 products,
        // starting with a different one.
        orders.performItemClick(null, 3, 0);
        until(() -> names(list(nav)).get(0).equals("Notebook No. 24"));
        assertEquals(20, names(list(nav)).size());
    }

    /** Filter screens pick a colour and a price range, Apply narrows the list, Reset restores it. */
    @Test
    public void filters() {
        NavigationDrawer nav = launch();
        notebooks(nav);
        nav.findViewById(R.id.ll_filter).performClick();
        Activity group = open(nav, FilterGroupActivity.class);
        ListView groups = (ListView) group.findViewById(R.id.lv_filter);
        // The filter list has three groups. Row 0 is Price, as prices() checks, and row 1 is the
        // colour picker used below.
        assertEquals(3, groups.getAdapter().getCount());

        // Each picker is first saved with one choice through Done. It is then toggled and
        // cancelled, which must leave the saved choice in the row.
        doneThenCancel(group, groups, 1, FilterActivity.class, "Red", "Blue");
        doneThenCancel(group, groups, 0, FilterPriceActivity.class, "$0 -- $10", "$10 -- $25");

        // Apply ends the group screen, and back hands its result to the drawer so the list reloads
        // with colour Red and both price ranges.
        group.findViewById(R.id.tv_apply_filter).performClick();
        back(nav, group);
        List<String> narrowed = List.of("Notebook No. 01", "Notebook No. 04", "Notebook No. 07", "Notebook No. 10");
        until(() -> names(list(nav)).equals(narrowed));

        nav.findViewById(R.id.ll_filter).performClick();
        Activity reset = open(nav, FilterGroupActivity.class);
        // When the group screen is reopened, it still shows the applied colour.
        assertEquals("Red", groupText((ListView) reset.findViewById(R.id.lv_filter), 1));
        // Reset clears the filters, so the reload brings back the full first page of 20.
        reset.findViewById(R.id.tv_reset).performClick();
        back(nav, reset);
        until(() -> names(list(nav)).size() == 20);
    }

    /** A manufacturer in the home strip opens its products. */
    @Test
    public void manufacturer() {
        NavigationDrawer nav = launch();
        // Child 1 is the second manufacturer in the strip, whose name, Acme, becomes the title.
        row(nav, R.id.hlv_manufacturer).getChildAt(1).findViewById(R.id.ivSingleThumbNail_image).performClick();
        // Idling the main looper lets the fragment transaction commit before the content frame is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LatestProductsActivity);
        assertEquals("Acme", nav.getTitle().toString());
        until(() -> list(nav).getAdapter() != null);
        // Three products fill two grid rows, the second holding only one product. This is why the
        // adapter count is 2 while names() returns three.
        assertEquals(2, list(nav).getAdapter().getCount());
        assertEquals(List.of("Denim Jacket", "Smartphone X", "Smartphone Mini"), names(list(nav)));
    }

    /** The action bar's search box opens SearchActivity with the matching products. */
    @Test
    public void search() {
        NavigationDrawer nav = launch();
        // The SearchView sits in the action bar rather than in the layout, so it is found by
        // walking the window's view tree.
        SearchView box = find(nav.getWindow().getDecorView(), SearchView.class);
        // Submitting the query starts SearchActivity with ACTION_SEARCH. open() then builds it
        // from that started intent.
        box.setQuery("phone", true);
        SearchActivity search = open(nav, SearchActivity.class);
        assertEquals(Intent.ACTION_SEARCH, search.getIntent().getAction());
        assertEquals("Search", search.getActionBar().getTitle().toString());
        assertEquals("phone", text(search, R.id.tvSearch_querry));
        until(() -> list(search).getAdapter() != null);
        assertEquals(2, list(search).getAdapter().getCount());
        assertEquals(List.of("Smartphone X", "Smartphone Mini", "Studio Headphones"), names(list(search)));
    }

    /** Recreated (rotation, restore) with a product list, then a manufacturer's list, showing: home comes back. */
    @Test
    public void recreate() {
        ActivityController<NavigationDrawer> controller = Robolectric.buildActivity(NavigationDrawer.class).setup();
        // A product list is shown before the first recreate. After it, shown() must find the home
        // screen loaded again.
        notebooks(shown(controller.get()));
        controller.recreate();
        // The manufacturer click goes to the new instance, because the old one is gone after
        // recreate.
        row(shown(controller.get()), R.id.hlv_manufacturer).getChildAt(1).findViewById(R.id.ivSingleThumbNail_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LatestProductsActivity);
        controller.recreate();
        // After the second recreate, with a manufacturer's list open, home must load again.
        shown(controller.get());
    }

    /** Server gone: a product list that failed to load still switches view type; a manufacturer's list says the request failed. */
    @Test
    public void offline() {
        NavigationDrawer nav = launch();
        ListView drawer = (ListView) nav.findViewById(R.id.left_drawer);
        // The drawer must be loaded while the server is still up. Otherwise the later steps would
        // test a home screen that never loaded.
        until(() -> drawer.getAdapter().getCount() == 7);
        server.stop();
        // With zero retries and a timeout of 1000, each failed request ends quickly instead of
        // being tried again.
        AppController.getInstance().client.setMaxRetriesAndTimeout(0, 1000);
        ListView popular = (ListView) nav.findViewById(R.id.popoulat_category_list);
        // The category is opened offline. The wait below ends once a dialog has been shown and
        // then closed, which marks the failed load as finished.
        popular.getAdapter().getView(1, null, popular).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // Switching the view type on the list that failed to load must not throw, because the test
        // fails on any exception.
        nav.findViewById(R.id.ll_view_type).performClick();
        // Toasts are reset, so only a toast shown after this point can end the last wait.
        ShadowToast.reset();
        // Popping the back stack returns to home, whose manufacturer strip still holds the views
        // loaded earlier.
        nav.getSupportFragmentManager().popBackStackImmediate();
        until(() -> row(nav, R.id.hlv_manufacturer).getChildCount() > 0);
        row(nav, R.id.hlv_manufacturer).getChildAt(1).findViewById(R.id.ivSingleThumbNail_image).performClick();
        until(() -> nav.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Paging: page 2 asked once before it arrives, page 3 only after it; a sort starts paging over. */
    @Test
    public void paging() {
        // The request interceptor runs on the HTTP client's threads while until() reads from the
        // main thread, so the list is synchronized.
        List<String> pages = Collections.synchronizedList(new ArrayList<>());
        DefaultHttpClient client = (DefaultHttpClient) AppController.getInstance().client.getHttpClient();
        // The interceptor records the page_no of each request. This shows how often each page was
        // asked for.
        client.addRequestInterceptor((request, context) -> {
            String form = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity());
            Matcher page = Pattern.compile("page_no=(\\d+)").matcher(form);
            if (page.find()) pages.add(page.group(1));
        });
        NavigationDrawer nav = launch();
        ListView lv = notebooks(nav);
        // In the one-per-row view, the last row is the 20th product, so each scrollToEnd reaches
        // the end of the loaded products.
        nav.findViewById(R.id.ll_view_type).performClick();
        scrollToEnd(lv);
        // Scrolling a second time before page 2 has arrived must not ask for it again. The final
        // assertion checks that "2" appears only once.
        scrollToEnd(lv);
        until(() -> lv.getAdapter().getCount() == 25);
        scrollToEnd(lv);
        // Page 3 is asked for only now, after page 2 has arrived. The wait also lets its loading
        // dialog close.
        until(() -> pages.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        scrollToEnd(lv);
        // At 20 per page, page 3 of 25 products is empty, since the server starts at min(25, 40) =
        // 25. No name repeats in the list.
        assertEquals(25, new HashSet<>(names(lv)).size());
        // A new sort order starts again from page 1, and one more scroll fetches page 2. The
        // recorded pages therefore read 1, 2, 3, 1, 2.
        nav.findViewById(R.id.ll_sort).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvColorPopup_color)).performItemClick(null, 2, 0);
        until(() -> names(list(nav)).size() == 20 && names(list(nav)).get(0).equals("Notebook No. 01"));
        scrollToEnd(list(nav));
        until(() -> list(nav).getAdapter().getCount() == 25);
        assertEquals("Notebook No. 24", names(list(nav)).get(24));
        assertEquals(List.of("1", "2", "3", "1", "2"), pages.subList(0, 5));
    }

    /** Prices: a special price with the regular one struck through (grid, list); picked price ranges shown. */
    @Test
    public void prices() {
        NavigationDrawer nav = launch();
        ListView lv = notebooks(nav);
        // With two products on each row, row 2's first column is the fifth product and row 4's
        // second column is the tenth. 5.20 is 0.8 of 6.50 and 7.20 is 0.8 of 9.00, which is the
        // markdown StoreServer gives every fifth product.
        assertPrice(lv, 2, false, "$5.20", "$6.50");
        assertPrice(lv, 2, true, "$7.00", null);
        assertPrice(lv, 4, true, "$7.20", "$9.00");
        nav.findViewById(R.id.ll_view_type).performClick();
        // In the one-per-row view, the same fifth and sixth products sit at rows 4 and 5, in the
        // first column.
        assertPrice(lv, 4, false, "$5.20", "$6.50");
        assertPrice(lv, 5, false, "$7.00", null);

        nav.findViewById(R.id.ll_filter).performClick();
        Activity group = open(nav, FilterGroupActivity.class);
        ListView groups = (ListView) group.findViewById(R.id.lv_filter);
        // Row 0 of the filter groups is Price.
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        Activity price = pick(group, FilterPriceActivity.class, "$0 -- $10", "$10 -- $25");
        price.findViewById(R.id.actionbar_done).performClick();
        back(group, price);
        assertEquals("Price", text(groups.getChildAt(0), R.id.tvshop_single_category_name));
        // The group row lists the picked ranges joined with ", ".
        assertEquals("$0 -- $10, $10 -- $25", groupText(groups, 0));
        group.findViewById(R.id.tv_apply_filter).performClick();
        back(nav, group);
        nav.findViewById(R.id.ll_filter).performClick();
        Activity stored = open(nav, FilterGroupActivity.class);
        // After Apply, reopening the filter screen still shows both ranges.
        assertEquals("$0 -- $10, $10 -- $25", groupText((ListView) stored.findViewById(R.id.lv_filter), 0));
    }

    private NavigationDrawer launch() {
        // setupActivity creates, starts and resumes the activity. shown() then waits for the home
        // data.
        return shown(Robolectric.setupActivity(NavigationDrawer.class));
    }

    /** Waits until {@code nav} shows the loaded home screen. */
    private static NavigationDrawer shown(NavigationDrawer nav) {
        // Home counts as loaded once the hot-deals block is visible and the manufacturer strip
        // holds at least one view.
        until(() -> nav.findViewById(R.id.llHotDeal).isShown() && row(nav, R.id.hlv_manufacturer).getChildCount() > 0);
        return nav;
    }

    private ListView notebooks(NavigationDrawer nav) {
        ListView popular = (ListView) nav.findViewById(R.id.popoulat_category_list);
        // Position 1 of the popular list is the category these tests call notebooks. Its first
        // page of 20 products fills 10 grid rows.
        popular.getAdapter().getView(1, null, popular).performClick();
        until(() -> list(nav) != null && list(nav).getAdapter() != null && list(nav).getAdapter().getCount() == 10);
        return list(nav);
    }

    private static void assertPrice(ListView lv, int position, boolean second, String now, String was) {
        View row = lv.getAdapter().getView(position, null, lv);
        // second selects the second column of a grid row. In the one-per-row view only the first
        // column is used.
        assertEquals(now, text(row, second ? R.id.tvshop_single_price2 : R.id.tvshop_single_price1));
        int special = second ? R.id.tvshop_single_price2_special : R.id.tvshop_single_price1_special;
        TextView struck = (TextView) row.findViewById(special);
        // A null for was means the struck-through regular price must not be visible. Otherwise its
        // text must match, and it must be drawn with the strike-through flag.
        assertEquals(was != null, struck.getVisibility() == View.VISIBLE);
        if (was != null) assertEquals(was, struck.getText().toString());
        if (was != null) assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    /** Live slide timers (java.util.Timer threads). */
    private static long timers() {
        // java.util.Timer names its threads "Timer-" followed by a number.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void scrollToEnd(ListView lv) {
        // setSelection alone only records the position. The measure and layout pass at the list's
        // current size makes the ListView lay out its rows around the selection and call its
        // scroll listener, where the app notices that the end was reached.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
    }

    private Activity pick(Activity group, Class<? extends Activity> cls, String... option) {
        Activity screen = open(group, cls);
        ListView options = list(screen);
        // Only rows that are currently laid out are checked. Each row whose text is among the
        // options is clicked, which toggles it.
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView box = (TextView) options.getChildAt(i).findViewById(R.id.chk);
            if (List.of(option).contains(box.getText().toString())) box.performClick();
        }
        return screen;
    }

    /** Row {@code row}'s picker: {@code saved} picked and Done shows in the row; {@code saved} and {@code other} toggled and Cancel leave it. */
    private void doneThenCancel(Activity group, ListView groups, int row, Class<? extends Activity> picker, String saved,
                                String other) {
        // The picker for that row is started and then built by pick().
        groups.performItemClick(groups.getChildAt(row), row, 0);
        Activity done = pick(group, picker, saved);
        done.findViewById(R.id.actionbar_done).performClick();
        back(group, done);
        assertEquals(saved, groupText(groups, row));
        groups.performItemClick(groups.getChildAt(row), row, 0);
        Activity undone = pick(group, picker, saved, other);
        undone.findViewById(R.id.actionbar_cancel).performClick();
        back(group, undone);
        // A freshly built row view is read here, so the check reflects the adapter's current data
        // even if the laid-out child has not been rebound.
        assertEquals(saved, text(groups.getAdapter().getView(row, null, groups), R.id.tvshop_single_category_results));
    }

    private static String groupText(ListView groups, int position) {
        // This reads the laid-out child at that position, so the row must be on screen.
        return text(groups.getChildAt(position), R.id.tvshop_single_category_results);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.lvShopItems);
    }

    private static ViewGroup row(Activity a, int id) {
        // For an HListView, the first child is the horizontal LinearLayout that holds every item
        // view.
        return (ViewGroup) ((ViewGroup) a.findViewById(id)).getChildAt(0);
    }

    private static int count(Activity a, int id) {
        return ((AbsListView) a.findViewById(id)).getAdapter().getCount();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        // A missing adapter gives an empty list. Each row gets a new view, because no convertView
        // is passed.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            names.add(text(row, R.id.tvshop_single_name1));
            View second = row.findViewById(R.id.llsingle_item_col2);
            // In the grid, the second column is hidden on a final half row. For example, 25
            // products give 13 rows and 25 names, not 26.
            if (second != null && second.getVisibility() == View.VISIBLE) {
                names.add(text(row, R.id.tvshop_single_name2));
            }
        }
        return names;
    }

    private static <T> T find(View view, Class<T> cls) {
        // The search is depth-first and returns the first match in child order, or null if there
        // is none.
        if (cls.isInstance(view)) return cls.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }
}
