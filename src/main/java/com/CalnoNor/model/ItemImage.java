/*
 * Pair of full and thumbnail image strings, with no JSON annotation.
 */
package com.CalnoNor.model;

public class ItemImage {
    public String image;
    public String thumb_image;
}
