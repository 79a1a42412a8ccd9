package com.zentano.dealtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopVouchers extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_vouchers);

        //set remove progress bar from display
        ProgressBar spinner = this.findViewById(R.id.progressBarVoucher);
        // Vouchers come from local preferences and are laid out synchronously in onCreate, so the
        // spinner is hidden straight away.
        spinner.setVisibility(View.GONE);

        //calls displayvoucher to display the vouchers information
        try {
            // Any JSONException from building the panels is dropped here, so onCreate always
            // completes.
            displayvoucher();
        } catch (JSONException e) {
        }

    }

    //method to display the information of vouchers
    private void displayvoucher() throws JSONException {

        String temp = SharedPrefManager.getInstance(this.getApplicationContext()).getVouchers();

        // An empty vouchers string, or the "[]" removeVouchers leaves, means nothing is stored, so
        // the else branch shows a single "No Vouchers Found Yet..." panel instead of shop panels.
        if (!temp.contentEquals("") && !temp.contentEquals("[]")) {

            //check which shop have vouchers
            boolean shopee = false, qoo10 = false, lazada = false, amazon = false, ntuc = false, agoda = false,
                    booking = false;

            // A malformed string throws JSONException here, and onCreate catches it, so the screen
            // stays without any voucher panel. A missing "shop", "urllink", "title", "category",
            // "details" or "image" key throws the same way later, after any earlier panels have
            // already been added.
            JSONArray myvoucherArray = new JSONArray(temp);

            // This first pass only records which shops occur. Each shop then gets at most one
            // panel, and panels always appear in the fixed order Shopee, Qoo10, Lazada, Amazon,
            // Ntuc, Agoda, Booking, whatever the order of the array. Shop names must match
            // exactly, case included; any other shop value is ignored.
            for (int i = 0; i < myvoucherArray.length(); i++) {
                JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                if (myvoucherObj.getString("shop").contentEquals("Shopee")) {
                    shopee = true;
                }

                if (myvoucherObj.getString("shop").contentEquals("Qoo10")) {
                    qoo10 = true;
                }

                if (myvoucherObj.getString("shop").contentEquals("Lazada")) {
                    lazada = true;
                }

                if (myvoucherObj.getString("shop").contentEquals("Amazon")) {
                    amazon = true;
                }

                if (myvoucherObj.getString("shop").contentEquals("Ntuc")) {
                    ntuc = true;
                }

                if (myvoucherObj.getString("shop").contentEquals("Agoda")) {
                    agoda = true;
                }

                if (myvoucherObj.getString("shop").contentEquals("Booking")) {
                    booking = true;
                }

            }



            LinearLayout mylayout = findViewById(R.id.LinearLayoutVoucher);

            // These two parameter objects are shared by every panel and every child view below.
            // Changing a margin on one therefore changes all views that use it.
            TableRow.LayoutParams parentparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            TableRow.LayoutParams childparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            // Margins are given in dp and converted to pixels. At density 2.0, 10 dp becomes 20 px
            // and 20 dp becomes 40 px.
            childparams.setMargins(0, 0, 0, convertdp(10));
            parentparams.setMargins(0, convertdp(20), 0, convertdp(20));

            if(shopee) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textshopee = new TextView(ShopVouchers.this);

                //child text size set
                textshopee.setTextSize(20);
                //child text color set
                textshopee.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                textshopee.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                textshopee.setLayoutParams(childparams);
                //child set text
                textshopee.setText("Shopee");
                textshopee.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(textshopee);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                // The shop name row and an empty spacer row always come before the voucher rows.
                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                // This is overwritten for each matching voucher. A tap on the panel therefore
                // opens the urllink of the last Shopee voucher in the array.
                String shopeevoucherlink = "";

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    // Vouchers keep their array order inside the panel. Each one adds a title row
                    // and a category row, an optional details row, and a trailing empty spacer
                    // row.
                    if (myvoucherObj.getString("shop").contentEquals("Shopee")) {

                        shopeevoucherlink = myvoucherObj.getString("urllink");

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        //create table row
                        TableRow tr_category = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        TextView tvCategory = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //child set margin
                        tvCategory.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvCategory.setText(myvoucherObj.getString("category"));
                        //child text size set
                        tvCategory.setTextSize(14);
                        //child text color set
                        tvCategory.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvCategory.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvCategory.setTypeface(null, Typeface.NORMAL);

                        //add first table row
                        tr_title1.addView(tvTitle);
                        tr_category.addView(tvCategory);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);
                        myvoucher_tl.addView(tr_category);

                        // The details row is added only when the text is non-empty, so vouchers
                        // without details stay shorter.
                        if (!myvoucherObj.getString("details").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            TextView tvDetails = new TextView(ShopVouchers.this);

                            //child set margin
                            tvDetails.setLayoutParams(childparams);
                            //child text tvdescription set
                            tvDetails.setText(myvoucherObj.getString("details"));
                            //child text size set
                            tvDetails.setTextSize(14);
                            //child text color set
                            tvDetails.setTextColor(Color.parseColor("Black"));
                            //child text alignment set
                            tvDetails.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            //child text style
                            tvDetails.setTypeface(null, Typeface.NORMAL);

                            tr_details.addView(tvDetails);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                // The anonymous listener below can capture only an effectively final local, so the
                // link is copied here after the loop has finished changing it.
                final String finalShopeevoucherlink = shopeevoucherlink;

                // The click listener is on the whole table, so a tap anywhere in the panel opens
                // one link, not a per-voucher link.
                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalShopeevoucherlink));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

            // The Qoo10 panel differs from the others: it shows a title and an optional image per
            // voucher, and no category or details.
            if(qoo10) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView tvqoo10TV = new TextView(ShopVouchers.this);

                //child text size set
                tvqoo10TV.setTextSize(20);
                //child text color set
                tvqoo10TV.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                tvqoo10TV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                tvqoo10TV.setLayoutParams(childparams);
                //child set text
                tvqoo10TV.setText("Qoo10");
                tvqoo10TV.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(tvqoo10TV);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    if (myvoucherObj.getString("shop").contentEquals("Qoo10")) {

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //add first table row
                        tr_title1.addView(tvTitle);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);

                        // The image row is added only when the "image" value is non-empty. When it
                        // is empty, the voucher shows just its title and the spacer.
                        if (!myvoucherObj.getString("image").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            //child size set
                            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                            // These margins are raw pixels and are not passed through convertdp,
                            // unlike the 200 dp height below.
                            params.setMargins(0, 10, 0, 10);
                            // A fixed height keeps the row at 200 dp before and after the bitmap
                            // arrives, e.g. 400 px at density 2.0.
                            params.height = convertdp(200);

                            ImageView ivimg = new ImageView(ShopVouchers.this);

                            ivimg.setLayoutParams(params);

                            // The image loads in the background, and the row is already in the
                            // layout with an empty ImageView. The index i is only stored by the
                            // task.
                            new DownloadImageTask(ivimg, i).execute(myvoucherObj.getString("image"));

                            tr_details.addView(ivimg);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        // Qoo10 taps always open this fixed URL, whatever urllink the vouchers
                        // carry.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.qoo10.sg/gmkt.inc/Event/Qchance.aspx?jaehuid=YOUR_QOO10_AFFILIATE_ID"));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

            if(lazada) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView tvLazadaTV = new TextView(ShopVouchers.this);

                //child text size set
                tvLazadaTV.setTextSize(20);
                //child text color set
                tvLazadaTV.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                tvLazadaTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                tvLazadaTV.setLayoutParams(childparams);
                //child set text
                tvLazadaTV.setText("Lazada");
                tvLazadaTV.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(tvLazadaTV);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                // As with Shopee, the panel link ends up as the last Lazada voucher's urllink.
                String lazadavoucherlink = "";

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    if (myvoucherObj.getString("shop").contentEquals("Lazada")) {

                        lazadavoucherlink = myvoucherObj.getString("urllink");

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        //create table row
                        TableRow tr_category = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        TextView tvCategory = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //child set margin
                        tvCategory.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvCategory.setText(myvoucherObj.getString("category"));
                        //child text size set
                        tvCategory.setTextSize(14);
                        //child text color set
                        tvCategory.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvCategory.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvCategory.setTypeface(null, Typeface.NORMAL);

                        //add first table row
                        tr_title1.addView(tvTitle);
                        tr_category.addView(tvCategory);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);
                        myvoucher_tl.addView(tr_category);

                        if (!myvoucherObj.getString("details").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            TextView tvDetails = new TextView(ShopVouchers.this);

                            //child set margin
                            tvDetails.setLayoutParams(childparams);
                            //child text tvdescription set
                            tvDetails.setText(myvoucherObj.getString("details"));
                            //child text size set
                            tvDetails.setTextSize(14);
                            //child text color set
                            tvDetails.setTextColor(Color.parseColor("Black"));
                            //child text alignment set
                            tvDetails.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            //child text style
                            tvDetails.setTypeface(null, Typeface.NORMAL);

                            tr_details.addView(tvDetails);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                final String finalLazadavoucherlink = lazadavoucherlink;

                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLazadavoucherlink));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

            if(amazon) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView tvamazonTV = new TextView(ShopVouchers.this);

                //child text size set
                tvamazonTV.setTextSize(20);
                //child text color set
                tvamazonTV.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                tvamazonTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                tvamazonTV.setLayoutParams(childparams);
                //child set text
                tvamazonTV.setText("Amazon");
                tvamazonTV.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(tvamazonTV);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                // The panel link ends up as the last Amazon voucher's urllink.
                String amazonvoucherlink = "";

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    if (myvoucherObj.getString("shop").contentEquals("Amazon")) {

                        amazonvoucherlink = myvoucherObj.getString("urllink");

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        //create table row
                        TableRow tr_category = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        TextView tvCategory = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //child set margin
                        tvCategory.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvCategory.setText(myvoucherObj.getString("category"));
                        //child text size set
                        tvCategory.setTextSize(14);
                        //child text color set
                        tvCategory.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvCategory.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvCategory.setTypeface(null, Typeface.NORMAL);

                        //add first table row
                        tr_title1.addView(tvTitle);
                        tr_category.addView(tvCategory);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);
                        myvoucher_tl.addView(tr_category);

                        if (!myvoucherObj.getString("details").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            TextView tvDetails = new TextView(ShopVouchers.this);

                            //child set margin
                            tvDetails.setLayoutParams(childparams);
                            //child text tvdescription set
                            tvDetails.setText(myvoucherObj.getString("details"));
                            //child text size set
                            tvDetails.setTextSize(14);
                            //child text color set
                            tvDetails.setTextColor(Color.parseColor("Black"));
                            //child text alignment set
                            tvDetails.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            //child text style
                            tvDetails.setTypeface(null, Typeface.NORMAL);

                            tr_details.addView(tvDetails);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                final String finalamazonvoucherlink = amazonvoucherlink;

                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalamazonvoucherlink));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

            if(ntuc) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView tvntucTV = new TextView(ShopVouchers.this);

                //child text size set
                tvntucTV.setTextSize(20);
                //child text color set
                tvntucTV.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                tvntucTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                tvntucTV.setLayoutParams(childparams);
                //child set text
                tvntucTV.setText("Ntuc");
                tvntucTV.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(tvntucTV);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                // The panel link ends up as the last Ntuc voucher's urllink.
                String ntucvoucherlink = "";

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    if (myvoucherObj.getString("shop").contentEquals("Ntuc")) {

                        ntucvoucherlink = myvoucherObj.getString("urllink");

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        //create table row
                        TableRow tr_category = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        TextView tvCategory = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //child set margin
                        tvCategory.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvCategory.setText(myvoucherObj.getString("category"));
                        //child text size set
                        tvCategory.setTextSize(14);
                        //child text color set
                        tvCategory.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvCategory.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvCategory.setTypeface(null, Typeface.NORMAL);

                        //add first table row
                        tr_title1.addView(tvTitle);
                        tr_category.addView(tvCategory);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);
                        myvoucher_tl.addView(tr_category);

                        if (!myvoucherObj.getString("details").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            TextView tvDetails = new TextView(ShopVouchers.this);

                            //child set margin
                            tvDetails.setLayoutParams(childparams);
                            //child text tvdescription set
                            tvDetails.setText(myvoucherObj.getString("details"));
                            //child text size set
                            tvDetails.setTextSize(14);
                            //child text color set
                            tvDetails.setTextColor(Color.parseColor("Black"));
                            //child text alignment set
                            tvDetails.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            //child text style
                            tvDetails.setTypeface(null, Typeface.NORMAL);

                            tr_details.addView(tvDetails);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                final String finalntucvoucherlink = ntucvoucherlink;

                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalntucvoucherlink));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

            if(agoda) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView tvagodaTV = new TextView(ShopVouchers.this);

                //child text size set
                tvagodaTV.setTextSize(20);
                //child text color set
                tvagodaTV.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                tvagodaTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                tvagodaTV.setLayoutParams(childparams);
                //child set text
                tvagodaTV.setText("Agoda");
                tvagodaTV.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(tvagodaTV);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                // The panel link ends up as the last Agoda voucher's urllink.
                String agodavoucherlink = "";

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    if (myvoucherObj.getString("shop").contentEquals("Agoda")) {

                        agodavoucherlink = myvoucherObj.getString("urllink");

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        //create table row
                        TableRow tr_category = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        TextView tvCategory = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //child set margin
                        tvCategory.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvCategory.setText(myvoucherObj.getString("category"));
                        //child text size set
                        tvCategory.setTextSize(14);
                        //child text color set
                        tvCategory.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvCategory.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvCategory.setTypeface(null, Typeface.NORMAL);

                        //add first table row
                        tr_title1.addView(tvTitle);
                        tr_category.addView(tvCategory);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);
                        myvoucher_tl.addView(tr_category);

                        if (!myvoucherObj.getString("details").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            TextView tvDetails = new TextView(ShopVouchers.this);

                            //child set margin
                            tvDetails.setLayoutParams(childparams);
                            //child text tvdescription set
                            tvDetails.setText(myvoucherObj.getString("details"));
                            //child text size set
                            tvDetails.setTextSize(14);
                            //child text color set
                            tvDetails.setTextColor(Color.parseColor("Black"));
                            //child text alignment set
                            tvDetails.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            //child text style
                            tvDetails.setTypeface(null, Typeface.NORMAL);

                            tr_details.addView(tvDetails);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                final String finalagodavoucherlink = agodavoucherlink;

                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalagodavoucherlink));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

            if(booking) {
                //dynamic table creation

                //create master table
                TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

                //set background to layout
                myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
                myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));
                //parent set margin
                myvoucher_tl.setLayoutParams(parentparams);

                //create table row
                TableRow tr_head = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView tvbookingTV = new TextView(ShopVouchers.this);

                //child text size set
                tvbookingTV.setTextSize(20);
                //child text color set
                tvbookingTV.setTextColor(Color.parseColor("Black"));
                //child text alignment set
                tvbookingTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                //child set margin
                tvbookingTV.setLayoutParams(childparams);
                //child set text
                tvbookingTV.setText("Booking");
                tvbookingTV.setTypeface(null, Typeface.BOLD);

                //add child to table row
                tr_head.addView(tvbookingTV);

                //create table row
                TableRow tr_head1 = new TableRow(ShopVouchers.this);

                //create child to table row
                TextView textEmptyCollector = new TextView(ShopVouchers.this);

                //child set margin
                textEmptyCollector.setLayoutParams(childparams);
                //child text alignment set
                textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

                //add child to table row
                tr_head1.addView(textEmptyCollector);

                myvoucher_tl.addView(tr_head);
                myvoucher_tl.addView(tr_head1);

                // The panel link ends up as the last Booking voucher's urllink.
                String bookingvoucherlink = "";

                for (int i = 0; i < myvoucherArray.length(); i++) {

                    JSONObject myvoucherObj = myvoucherArray.getJSONObject(i);

                    if (myvoucherObj.getString("shop").contentEquals("Booking")) {

                        bookingvoucherlink = myvoucherObj.getString("urllink");

                        //create table row
                        TableRow tr_title = new TableRow(ShopVouchers.this);

                        TextView textEmptyheader = new TextView(ShopVouchers.this);

                        //child set margin
                        textEmptyheader.setLayoutParams(childparams);
                        //child text alignment set
                        textEmptyheader.setGravity(Gravity.CENTER_HORIZONTAL);

                        //add child to table row
                        tr_title.addView(textEmptyheader);

                        //create table row
                        TableRow tr_title1 = new TableRow(ShopVouchers.this);

                        //create table row
                        TableRow tr_category = new TableRow(ShopVouchers.this);

                        TextView tvTitle = new TextView(ShopVouchers.this);

                        TextView tvCategory = new TextView(ShopVouchers.this);

                        //child set margin
                        tvTitle.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvTitle.setText(myvoucherObj.getString("title"));
                        //child text size set
                        tvTitle.setTextSize(16);
                        //child text underlined
                        tvTitle.setPaintFlags(tvTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        //child text color set
                        tvTitle.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvTitle.setTypeface(null, Typeface.BOLD);

                        //child set margin
                        tvCategory.setLayoutParams(childparams);
                        //child text tvdescription set
                        tvCategory.setText(myvoucherObj.getString("category"));
                        //child text size set
                        tvCategory.setTextSize(14);
                        //child text color set
                        tvCategory.setTextColor(Color.parseColor("Black"));
                        //child text alignment set
                        tvCategory.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        //child text style
                        tvCategory.setTypeface(null, Typeface.NORMAL);

                        //add first table row
                        tr_title1.addView(tvTitle);
                        tr_category.addView(tvCategory);

                        //add main table row to master table
                        myvoucher_tl.addView(tr_title1);
                        myvoucher_tl.addView(tr_category);

                        if (!myvoucherObj.getString("details").contentEquals("")) {
                            //create table row
                            TableRow tr_details = new TableRow(ShopVouchers.this);

                            TextView tvDetails = new TextView(ShopVouchers.this);

                            //child set margin
                            tvDetails.setLayoutParams(childparams);
                            //child text tvdescription set
                            tvDetails.setText(myvoucherObj.getString("details"));
                            //child text size set
                            tvDetails.setTextSize(14);
                            //child text color set
                            tvDetails.setTextColor(Color.parseColor("Black"));
                            //child text alignment set
                            tvDetails.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            //child text style
                            tvDetails.setTypeface(null, Typeface.NORMAL);

                            tr_details.addView(tvDetails);

                            //add main table row to master table
                            myvoucher_tl.addView(tr_details);
                        }

                        //add empty spacer row
                        myvoucher_tl.addView(tr_title);

                    }
                }

                final String finalbookingvoucherlink = bookingvoucherlink;

                myvoucher_tl.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalbookingvoucherlink));
                        startActivity(browserIntent);

                    }
                });

                //add master table
                mylayout.addView(myvoucher_tl);
            }

        }else {

            LinearLayout mylayout = findViewById(R.id.LinearLayoutVoucher);
            TableLayout myvoucher_tl = new TableLayout(ShopVouchers.this.getApplicationContext());

            //set background to layout
            myvoucher_tl.setBackground(getResources().getDrawable(R.drawable.layout_bg));
            myvoucher_tl.setPadding(convertdp(20), convertdp(30), convertdp(20), convertdp(30));

            // This branch builds its own parameter objects, with the same values as the shop
            // branch, because those were declared only inside it.
            TableRow.LayoutParams parentparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            TableRow.LayoutParams childparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
            childparams.setMargins(0, 0, 0, convertdp(10));
            parentparams.setMargins(0, convertdp(20), 0, convertdp(20));

            //parent set margin
            myvoucher_tl.setLayoutParams(parentparams);

            //create table row
            TableRow tr_head = new TableRow(ShopVouchers.this);

            //create child to table row
            TextView tvNoFoundTV = new TextView(ShopVouchers.this);

            //child text size set
            tvNoFoundTV.setTextSize(20);
            //child text color set
            tvNoFoundTV.setTextColor(Color.parseColor("Red"));
            //child text alignment set
            tvNoFoundTV.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            //child set margin
            tvNoFoundTV.setLayoutParams(childparams);
            //child set text
            tvNoFoundTV.setText("No Vouchers Found Yet...");
            tvNoFoundTV.setTypeface(null, Typeface.BOLD);

            //add child to table row
            tr_head.addView(tvNoFoundTV);

            //create table row
            TableRow tr_head1 = new TableRow(ShopVouchers.this);

            //create child to table row
            TextView textEmptyCollector = new TextView(ShopVouchers.this);

            //child set margin
            textEmptyCollector.setLayoutParams(childparams);
            //child text alignment set
            textEmptyCollector.setGravity(Gravity.CENTER_HORIZONTAL);

            //add child to table row
            tr_head1.addView(textEmptyCollector);

            myvoucher_tl.addView(tr_head);
            myvoucher_tl.addView(tr_head1);

            mylayout.addView(myvoucher_tl);

        }

    }

    /**
     * Converts dp to whole pixels by truncation. At density 1.5, 25 dp gives 37.5, which becomes
     * 37 px.
     */
    private int convertdp(int i) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (i * scale);
    }

    //create menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated options menu visible.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }
    //create menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //object to call menuselect
        return MenuActions.menuselect(this, item);
    }

    /**
     * Holds the time of the last back press in milliseconds. It starts at 0, so the first press
     * always shows the toast.
     */
    private long back_pressed;
    @Override
    public void onBackPressed() {
        // The press-twice-to-exit rule applies only when this activity is the root of its task;
        // otherwise back behaves normally.
        if(isTaskRoot()){
            // Exit happens only if the previous press was less than 3000 ms ago.
            if (back_pressed + 3000 > System.currentTimeMillis()) {
                finish();
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
            }
            // The timestamp is updated on every root press, so each press restarts the 3-second
            // window.
            back_pressed = System.currentTimeMillis();
        }else{
            super.onBackPressed();
        }
    }

    //call a thread to download image from server and display it
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        int temppos;

        /**
         * This fallback image is fetched when loading the requested URL throws.
         */
        String noimageurl = "https://cdn.example/myimages/noproductimage.jpg";

        public DownloadImageTask(ImageView bmImage, int temppos) {
            this.bmImage = bmImage;

            this.temppos = temppos;
        }

        //Do not touch on UI, run on background
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any extra arguments are ignored.
            String urldisplay = urls[0];

            Bitmap mIcon11 = null;

            try {
                // Any exception here, including a malformed URL or a network failure, switches to
                // the fallback image.
                InputStream in = new URL(urldisplay).openStream();
                // Data that cannot be decoded gives null without an exception, so in that case the
                // fallback is not tried and null is returned.
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                // If the fallback also fails, mIcon11 stays null.
                try {
                    InputStream in = new URL(noimageurl).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e1) {
                }

            }
            return mIcon11;
        }

        /**
         * This runs on the UI thread. A null result clears the ImageView, leaving the empty 200 dp
         * row.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
