/*
 * Shows one product's screen in a fragment and lets later screens (the review form and others
 * passed to setFragment) stack on top of it, so back returns to the screen below. The product id
 * read from the launching intent is kept and reused when the review form is opened from the menu.
 * The cart badge in the action bar is drawn from AppController's shared cartItem count; UpdateCart
 * copies the count from the cart and redraws the menu.
 */
package com.CalnoNor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.CalnoNor.model.Cart;
import com.CalnoNor.volley.AppController;

/**
 * Hosts the product screen ("item_id", "item_name") and, with back, its similar products and the
 * review form.
 */
public class SingleProductDrawerActivity extends ActionBarActivity {

    /** Set by SingleProductActivity after adding to the cart. */
    public Cart cart;
    /**
     * Product id from the intent; 0 when "item_id" was not supplied.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("item_id", 0);
        setTitle(getIntent().getStringExtra("item_name"));
        // The first fragment is not added to the back stack, so back from it closes the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SingleProductActivity(this, id))
                .commit();
    }

    /**
     * Requires cart to be set first; the menu redraw makes onCreateOptionsMenu pick up the new
     * count.
     */
    public void UpdateCart() {
        AppController.getInstance().cartItem = cart.cart_items_count;
        supportInvalidateOptionsMenu();
    }

    public void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Undoes the most recent setFragment, showing the fragment that was there before it.
     */
    public void finishCurrentFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_product, menu);
        menu.findItem(R.id.action_cart).setTitle(getResources().getString(R.string.cart_count, AppController.getInstance().cartItem));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_review) {
            setFragment(new LeaveACommentActivity(this, id));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
