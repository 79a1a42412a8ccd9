/*
 * Holds one hotel listing. Most fields are set once in the constructor. The price, a bitmap and an
 * image URI can be changed afterwards through setters.
 */
package com.zentano.dealtracker;

import android.graphics.Bitmap;
import android.net.Uri;

public class Hotel {
    private final String image;
    private final String shop;
    private final String name;
    private final String unit;
    /**
     * Price is the only constructor field that is not final, so setItemPrice can replace it.
     */
    private float price;
    private final int itemid;
    private final int productid;
    private final float originalprice;
    private final String review;
    private final String shoplocation;

    /**
     * The bitmap and the URI are null until their setters are called.
     */
    private Bitmap imagebitmap;
    private Uri imageuri;

    /**
     * The location comes before the review in the parameter list, so callers must pass the
     * arguments in that order.
     */
    public Hotel(String image, String shop, String name, String unit, float price, int itemid, int productid, float originalprice, String shoplocation, String review) {

        this.image = image;
        this.shop = shop;
        this.name = name;
        this.unit = unit;
        this.price=price;
        this.itemid=itemid;
        this.productid = productid;
        this.originalprice = originalprice;
        this.shoplocation = shoplocation;
        this.review = review;
    }

    public String getItemImage() {
        return image;
    }

    public String getItemShop() {
        return shop;
    }

    public String getItemName() {
        return name;
    }

    public float getItemPrice() {
        return price;
    }

    public void setItemPrice(float price) { this.price = price; }

    public void setImageUri(Uri imageuri) {
        this.imageuri = imageuri;
    }

    public void setProductBitmap(Bitmap imagebitmap){
        this.imagebitmap=imagebitmap;
    }

    public Bitmap getProductBitmap(){
        return imagebitmap;
    }

    public Uri getImageUri() {return imageuri;}



}
