/*
 * Lets the user write a review and choose a star rating for one product, then posts both to the
 * store API. The item id arrives through the fragment arguments. The host must be a
 * SingleProductDrawerActivity, which also closes this screen on cancel through
 * finishCurrentFragment. Save sends the review only when the text box is not empty, and the
 * outcome is reported with a toast or through ErrorParser.
 */
package com.CalnoNor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.CalnoNor.JSONParser.ErrorParser;
import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class LeaveACommentActivity extends Fragment implements
        View.OnClickListener {

    public SingleProductDrawerActivity context;

    private EditText edt_comment;

    private RatingBar ratin_product;

    private ProgressDialog pDialog;

    private int ITEM_ID;

    public LeaveACommentActivity() {
    }

    /**
     * The id is stored in the arguments too. A fragment the system recreates uses the empty
     * constructor, and onCreateView reads ITEM_ID back from the arguments.
     */
    public LeaveACommentActivity(SingleProductDrawerActivity context,
                                 int ITEM_ID) {
        super();
        this.context = context;
        this.ITEM_ID = ITEM_ID;
        Bundle args = new Bundle();
        args.putInt("ITEM_ID", ITEM_ID);
        setArguments(args);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hosting this fragment in any other activity type makes this cast throw.
        context = (SingleProductDrawerActivity) getActivity();
        ITEM_ID = getArguments().getInt("ITEM_ID");
        View v = inflater.inflate(R.layout.leave_comment, container, false);
        edt_comment = (EditText) v.findViewById(R.id.editText_comment);
        ratin_product = (RatingBar) v.findViewById(R.id.ratinProduct);

        v.findViewById(R.id.btnComment_cancel).setOnClickListener(this);
        v.findViewById(R.id.btnComment_save).setOnClickListener(this);

        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.setCancelable(false);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnComment_cancel:
                context.finishCurrentFragment();
                break;
            case R.id.btnComment_save:
                // Only an exactly empty string is rejected; text made only of spaces is still
                // sent. The rating is not checked, so zero stars is accepted.
                if (!edt_comment.getText().toString().equals(""))
                    doComment();
                else
                    new ErrorParser(context).showTextError("Your Name or Review are Required...");

                break;

            default:
                break;
        }
    }

    public void doComment() {


        RequestParams params = new RequestParams();
        params.put("method", "KanCart.Review.Add");
        // The session key is added only for a logged-in user; otherwise the review is sent without
        // one.
        if (AppController.getInstance().isLogin) {
            params.put("session", AppController.getInstance().sessionKey);
        }
        params.put("item_id", ITEM_ID + "");
        params.put("content", edt_comment.getText().toString());
        // The rating is sent as the float's text; for example, three and a half stars becomes
        // "3.5".
        params.put("rating", ratin_product.getRating() + "");

        params.put("language", Const.strLanguage);
        params.put("format", "JSON");
        params.put("currency", Const.strCurrencyCode);


        AppController.getInstance().client.post("https://store.example/calnonor/zenapp/zencartapi/kc_server.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                pDialog.show();
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jobj;
                    String res = new String(response);
                    jobj = new JSONObject(res);
                    // A result of "success" gives a toast. Any other result shows the server's
                    // info.err_msg through ErrorParser.
                    if (jobj.getString("result").equals("success")) {
                        Toast.makeText(context, " Review has been submitted to the webmaster for approval", Toast.LENGTH_SHORT).show();
                    } else {
                        jobj = jobj.getJSONObject("info");
                        new ErrorParser(context).showTextError(jobj.getString("err_msg"));

                    }
                } catch (Exception e) {
                    // A body that is not JSON, or one missing an expected key, ends up here and
                    // shows the generic failure message.
                    e.printStackTrace();
                    new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network and HTTP errors show the same generic message. The text box is left as
                // it was, so the user can retry.
                new ErrorParser(context).showTextError(context.getString(R.string.request_failed));
            }

            @Override
            public void onFinish() {
                // called when request is finished
                pDialog.dismiss();
            }
        });


    }
}
