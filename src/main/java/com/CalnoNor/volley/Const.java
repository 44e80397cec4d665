package com.CalnoNor.volley;

import java.text.DecimalFormat;

public class Const {
    /** Store defaults; Preference and the saved settings replace them. */
    public static String strLanguage = "en";
    public static String strCurrencyCode = "USD";
    /** Currency symbol, may be an HTML entity (shown through Html.fromHtml). */
    public static String strCurrency = "$";
    public static DecimalFormat format = new DecimalFormat("0.00");
    /** 0 grid (two per row), 1 list. */
    public static int VIEW_TYPE = 0;
}
