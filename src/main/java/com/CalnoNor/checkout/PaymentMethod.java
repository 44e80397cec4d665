/*
 * Turns the JSON array in "payment_methods" into models and lists their titles as single choices,
 * with the first one checked at start. Choosing the method coded authorizenet_aim shows the card
 * fields; any other hides them. Continue returns the checked method serialized back to JSON, the
 * comment text, and card details only for authorizenet_aim, then closes with RESULT_OK.
 */
package com.CalnoNor.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.CalnoNor.R;
import com.CalnoNor.model.PaymentMethodModel;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Lists "payment_methods" (a JSON array) with a comment field, and card fields for
 * authorizenet_aim. Continue returns the pick as "SelectedPaymentMethod" (its JSON), "Comments"
 * and the card fields.
 */
public class PaymentMethod extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Stays empty if parsing fails; row positions index this list.
	 */
	private ArrayList<PaymentMethodModel> paymentMethods = new ArrayList<PaymentMethodModel>();
	/**
	 * Kept as a field because onClick uses the same mapper to write the chosen method back out.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	private ListView lvMethods;
	/**
	 * Container of the card inputs, shown only for authorizenet_aim.
	 */
	private View lvCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_method);
		setTitle(R.string.payment_method_title);
		try {
			paymentMethods = objectMapper.readValue(
					getIntent().getStringExtra("payment_methods"),
					objectMapper.getTypeFactory().constructCollectionType(List.class, PaymentMethodModel.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<String> strMethods = new ArrayList<String>();
		for (PaymentMethodModel method : paymentMethods) {
			strMethods.add(method.pm_title);
		}
		lvCard = findViewById(R.id.lv_card);
		lvMethods = (ListView) findViewById(R.id.lv_payment_methods);
		lvMethods.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvMethods.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, strMethods));
		lvMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				showCardFields(pos);
			}
		});
		// Assumes at least one method: index 0 is checked and its card fields shown before any
		// tap.
		lvMethods.setItemChecked(0, true);
		showCardFields(0);
		findViewById(R.id.btn_continue).setOnClickListener(this);
	}

	private void showCardFields(int pos) {
		// The match is on the exact code string; other methods never get the card fields.
		if (paymentMethods.get(pos).pm_code.equals("authorizenet_aim")) {
			lvCard.setVisibility(View.VISIBLE);
		} else {
			lvCard.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Single-choice mode with row 0 checked at start means a checked position is normally
			// present.
			PaymentMethodModel method = paymentMethods.get(lvMethods.getCheckedItemPosition());
			Intent returnIntent = new Intent();
			returnIntent.putExtra("SelectedPaymentMethod", objectMapper.writeValueAsString(method));
			returnIntent.putExtra("Comments", ((EditText) findViewById(R.id.et_comments)).getText().toString());
			// Card extras are added only for this code, so callers must not expect them for other
			// methods.
			if (method.pm_code.equals("authorizenet_aim")) {
				returnIntent.putExtra("cardOwner", ((EditText) findViewById(R.id.et_card_owner)).getText().toString());
				returnIntent.putExtra("cardNumber", ((EditText) findViewById(R.id.et_card_number)).getText().toString());
				returnIntent.putExtra("expiryMonth", ((EditText) findViewById(R.id.et_expiry_month)).getText().toString());
				returnIntent.putExtra("expiryYear", ((EditText) findViewById(R.id.et_expiry_year)).getText().toString());
				returnIntent.putExtra("cardCVC", ((EditText) findViewById(R.id.et_card_cvc)).getText().toString());
			}
			setResult(RESULT_OK, returnIntent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
