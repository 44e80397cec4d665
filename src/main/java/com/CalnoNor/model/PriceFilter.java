/*
 * Price range entry with a filter value and a display label, able to pass between Android
 * components as a Parcelable. The constructor that reads a Parcel and writeToParcel must stay in
 * step.
 */
package com.CalnoNor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceFilter implements Parcelable{
    public String Price_Filter;
    public String view_price;
    public PriceFilter(String Price_Filter, String view_price){
        this.Price_Filter=Price_Filter;
        this.view_price=view_price;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here must match the read order in PriceFilter(Parcel): Price_Filter
        // first, then view_price.
        dest.writeString(Price_Filter);
        dest.writeString(view_price);
    }
    // Parcelling part
    public PriceFilter(Parcel in){
        this.Price_Filter = in.readString();
        this.view_price =in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild PriceFilter objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<PriceFilter>  CREATOR = new Parcelable.Creator<PriceFilter>() {

        @Override
        public PriceFilter createFromParcel(Parcel source) {
            return new PriceFilter(source);
        }

        @Override
        public PriceFilter[] newArray(int size) {
            return new PriceFilter[size];
        }
    };
    public Object indexOf(String string) {
        return null;
    }
}
