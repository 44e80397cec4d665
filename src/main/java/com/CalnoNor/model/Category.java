/*
 * Category tree node mapped from JSON. categories nests child nodes of the same type, and
 * Serializable lets a node, children included, be passed as a Serializable extra.
 */
package com.CalnoNor.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {
    public String name;
    public String description;
    public String cid;
    public boolean is_parent;
    public String thumb_image;
    public ArrayList<Category>categories;
    public String parent_cid;
    public int count;
}
