/*
 * Replacement for com.colintmiller.simplenosql (no registry serves that library): only
 * NoSQL.with(context).using(type).bucketId(bucket).delete(). A bucket is the SharedPreferences
 * file of that name; delete() clears it.
 */
package com.colintmiller.simplenosql;

import android.content.Context;

public class NoSQL {
    private Context context;
    private String bucketId;

    private NoSQL(Context context) {
        this.context = context;
    }

    public static NoSQL with(Context context) {
        return new NoSQL(context);
    }

    public NoSQL using(Class<?> type) {
        return this;
    }

    public NoSQL bucketId(String bucketId) {
        this.bucketId = bucketId;
        return this;
    }

    public void delete() {
        context.getSharedPreferences(bucketId, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
