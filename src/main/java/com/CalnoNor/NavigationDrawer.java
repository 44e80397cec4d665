package com.CalnoNor;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.CalnoNor.JSONParser.CartGetter;
import com.CalnoNor.interfaces.ICartOperation;
import com.CalnoNor.model.CartOperation;
import com.CalnoNor.model.Category;
import com.CalnoNor.model.UserOperation;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: the shop's screens are fragments shown in its content frame. The drawer lists Home,
 * the store's categories, My account, Preferences and Login/Logout; the action bar has the search
 * box and the cart.
 */
public class NavigationDrawer extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<Category> categories = new ArrayList<Category>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_drawer);

        // Saved settings, as Preference and Login write them
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.login_Preference), MODE_PRIVATE);
        Const.strCurrency = sp.getString(getResources().getString(R.string.pre_currency), Const.strCurrency);
        Const.strCurrencyCode = sp.getString(getResources().getString(R.string.pre_currencyCode), Const.strCurrencyCode);
        Const.strLanguage = sp.getString(getResources().getString(R.string.pre_language), Const.strLanguage);
        String email = sp.getString(getResources().getString(R.string.pre_email), null);
        String password = sp.getString(getResources().getString(R.string.pre_pass), null);
        if (email != null && password != null) {
            doLogin(email, password);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                if (position == 0) {
                    setFragment(new MainActivity(NavigationDrawer.this, false));
                } else if (position <= categories.size()) {
                    Category category = categories.get(position - 1);
                    // A parent without products of its own just lists its subcategories
                    String cid = category.is_parent && category.count == 0 ? "0" : category.cid;
                    setFragment(new ShopActivity(NavigationDrawer.this, cid, category.categories, category.name), category.name);
                } else if (position == categories.size() + 1) {
                    startActivity(new Intent(NavigationDrawer.this, AppController.getInstance().isLogin ? UserAccount.class : Login.class));
                } else if (position == categories.size() + 2) {
                    startActivity(new Intent(NavigationDrawer.this, Preference.class));
                } else if (AppController.getInstance().isLogin) {
                    new UserOperation(NavigationDrawer.this).doLogout();
                } else {
                    startActivity(new Intent(NavigationDrawer.this, Login.class));
                }
            }
        });

        // "IsChanges" comes from Preference: the home page is fetched again with the new settings
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new MainActivity(this, getIntent().getBooleanExtra("IsChanges", false)))
                .commit();
        getCategories();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login and Logout change with the login state, the cart count with the cart
        setDrawer();
        setMenu();
    }

    private void setDrawer() {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.drawer_home));
        for (Category category : categories) {
            items.add(category.name);
        }
        items.add(getResources().getString(R.string.drawer_account));
        items.add(getResources().getString(R.string.drawer_preferences));
        items.add(getResources().getString(AppController.getInstance().isLogin ? R.string.drawer_logout : R.string.drawer_login));
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    public void setFragment(Fragment fragment) {
        setFragment(fragment, null);
    }

    public void setFragment(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(name)
                .commit();
    }

    /**
     * Redraws the action bar, so the cart shows AppController's cartItem.
     */
    public void setMenu() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation_drawer, menu);
        menu.findItem(R.id.action_cart).setTitle(getResources().getString(R.string.cart_count, AppController.getInstance().cartItem));
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(NavigationDrawer.this, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_cart) {
            setFragment(new CartView(this));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getCategories() {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.Category.Get");
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("http://shop.example/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jobj = new JSONObject(new String(response));
                    if (jobj.getString("result").equals("success")) {
                        JSONArray jarray = jobj.getJSONObject("info").getJSONArray("item_cats");
                        ObjectMapper objectMapper = new ObjectMapper();
                        categories = objectMapper.readValue(jarray.toString(),
                                objectMapper.getTypeFactory().constructCollectionType(List.class, Category.class));
                        setDrawer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Logs in again with the saved email and password, then takes the user's cart count.
     */
    private void doLogin(String email, String password) {
        RequestParams params = new RequestParams();
        params.put("method", "KanCart.User.Login");
        params.put("email", email);
        params.put("pwd", password);
        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);
        AppController.getInstance().client.post("https://shop.example/api/kc_server.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    JSONObject jobj = new JSONObject(new String(res));
                    if (jobj.getString("result").equals("success")) {
                        jobj = jobj.getJSONObject("info");
                        AppController.getInstance().isLogin = true;
                        AppController.getInstance().sessionKey = jobj.getString("sessionkey");
                        AppController.getInstance().UNAME = jobj.getString("username");
                        setDrawer();
                        getCart();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
            }
        });
    }

    private void getCart() {
        CartOperation cart_operation = new CartOperation(this);
        cart_operation.setCartListener(new ICartOperation() {

            @Override
            public void onCartChanged(String strCart) {
                try {
                    AppController.getInstance().cartItem = new CartGetter().getCartItems(strCart).cart_items_count;
                    setMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        cart_operation.getCart();
    }
}
