/*
 * Shows the user-account screen, whose four buttons swap the fragment inside fl_account between
 * order history, the address list and the wishlist, or log the user out. Order history is shown on
 * open.
 */
package com.CalnoNor;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.CalnoNor.Fragment.ChangeWishlist;
import com.CalnoNor.Fragment.ListAddressEntries;
import com.CalnoNor.Fragment.OrderHistory;
import com.CalnoNor.model.UserOperation;

public class UserAccount extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account);
        findViewById(R.id.btn_orders).setOnClickListener(this);
        findViewById(R.id.btn_addresses).setOnClickListener(this);
        findViewById(R.id.btn_wishlist).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        // Without this the content area would stay empty until a button is tapped.
        showFragment(new OrderHistory(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_orders:
                showFragment(new OrderHistory(this));
                break;
            case R.id.btn_addresses:
                showFragment(new ListAddressEntries());
                break;
            case R.id.btn_wishlist:
                showFragment(new ChangeWishlist());
                break;
            case R.id.btn_logout:
                // Logout does not change the fragment or close this activity itself.
                new UserOperation(this).doLogout();
                break;
        }
    }

    /**
     * Each replace removes the previous fragment and is not added to the back stack, so back
     * leaves the activity rather than stepping through tabs.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_account, fragment).commit();
    }
}
