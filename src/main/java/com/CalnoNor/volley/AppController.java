/*
 * Application subclass that holds the app-wide state screens share through getInstance(): the
 * asynchronous HTTP client, the Picasso image loader, login and session fields, the cart count,
 * selected filters and the country list. onCreate stores the instance first, so getInstance()
 * returns null before the application is created. It also wraps the HTTP client's route planner so
 * each request can be redirected by a system property, falling back to the client's own planner
 * when that property is unset.
 */
package com.CalnoNor.volley;

import android.app.Application;

import com.CalnoNor.model.Country;
import com.CalnoNor.model.FilterGroup;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class AppController extends Application {

    /**
     * Set once in onCreate and read by getInstance.
     */
    private static AppController mInstance;

    public AsyncHttpClient client;
    public Picasso picasso;
    public boolean isLogin;
    public String sessionKey;
    public String UNAME;
    public int cartItem;
    public ArrayList<FilterGroup> SelectedFilter = new ArrayList<FilterGroup>();
    public ArrayList<Country> countries;
    /** "0" = shop mode: the product screen offers Add To Cart. */
    public String Status_code = "0";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        client = new AsyncHttpClient();
        picasso = new Picasso.Builder(this).build();

        // System property calnonor.server ("host:port"), read per request: when set, every
        // request, http or https, goes there as plain HTTP with its path kept.
        DefaultHttpClient httpClient = (DefaultHttpClient) client.getHttpClient();
        // Captured before it is replaced, so the fallback uses the client's own routing rather
        // than recursing into the new planner.
        final HttpRoutePlanner defaultPlanner = httpClient.getRoutePlanner();
        httpClient.setRoutePlanner(new HttpRoutePlanner() {
            @Override
            public HttpRoute determineRoute(HttpHost target, HttpRequest request,
                                            HttpContext context) throws HttpException {
                // Read on every request, so setting or clearing the property takes effect without
                // recreating the client.
                String server = System.getProperty("calnonor.server");
                if (server == null) {
                    return defaultPlanner.determineRoute(target, request, context);
                }
                // "localhost:8080" gives host localhost and port 8080; a value without a colon
                // throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
                // NumberFormatException.
                String[] hostPort = server.split(":");
                return new HttpRoute(new HttpHost(hostPort[0], Integer.parseInt(hostPort[1]), "http"));
            }
        });
    }

    /**
     * synchronized only guards this read; the field is written in onCreate.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }
}
