package com.CalnoNor.JSONParser;

import android.content.Context;
import android.widget.Toast;

public class ErrorParser {
    private Context context;

    public ErrorParser(Context c) {
        context = c;
    }

    public void showTextError(String error) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    }
}
