/*
 * Stores the app's saved state as strings in one private SharedPreferences file: search results,
 * tracked items, search history, recommendations, vouchers, trending items, push messages, a few
 * single-value choices and the logged-in username. Callers get the shared instance from
 * getInstance and then use its get, add, update and remove methods. Each collection is kept as
 * serialized JSON text. It is read back, parsed, changed and written again on every call, so
 * stored order and duplicate rules come entirely from these methods. Tracked items sit under a
 * "kryxtrack" array inside an object, while the other lists are stored as bare JSON arrays. Three
 * inner AsyncTasks download an image for an item id, keep the CPU awake with a partial wake lock,
 * and save the image as a JPEG file in the app's external Pictures directory.
 */
package com.zentano.dealtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class SharedPrefManager {

        //the constants
        private static final String SHARED_PREF_NAME = "kryxshoppingsharedpref";
        /**
         * Every key below names one entry inside the single preferences file named above. The
         * collection keys hold JSON text, and the remaining keys hold plain strings.
         */
        private static final String KEY_SEARCHRESULT = "keysearchresult";
        private static final String KEY_SEARCHHOTELRESULT = "keysearchhotelresult";
        private static final String KEY_TRACKITEM = "keytrackitem";
        private static final String KEY_TRACKING = "keytracking";
        private static final String KEY_WORKER = "keyworker";
        private static final String KEY_SEARCHHISTORY = "keysearchhistory";
        private static final String KEY_RECOMMEND = "keyrecommend";
        private static final String KEY_VOUCHERCHOICE = "keyvoucherchoice";
        private static final String KEY_DEALSCHOICE = "keydealschoice";
        private static final String KEY_TRENDING = "keytrending";
        private static final String KEY_VOUCHER = "keyvoucher";
        private static final String KEY_PUSHMESSAGE = "keypushmessage";
        private static final String KEY_USERNAME = "keyusername";
        private static final String KEY_EMAIL = "keyemail";
        private static final String KEY_ID = "keyid";
        private static final String KEY_FIRSTNAME = "keyfirstname";
        private static final String KEY_LASTNAME = "keylastname";

        /**
         * Lazily created singleton returned by getInstance. Only the first call creates it.
         */
        private static SharedPrefManager mInstance;
        /**
         * Static context set by the private constructor and used by every method and by the inner
         * tasks to open preferences, resources, system services and files.
         */
        private static Context mCtx;
        /**
         * Downloads the image for one tracked item on a worker thread and saves it as
         * tracking_image_<itemid>.jpg. Its result is the saved file name, or the source URL if
         * saving fails.
         */
        private class DownloadTrackImageTask extends AsyncTask<String, Void, String> {

            /**
             * The wake lock is built when the task object is constructed, so mCtx must already be
             * set; getInstance guarantees this because these inner tasks need an outer instance. A
             * partial wake lock keeps the CPU running while the screen may turn off.
             */
            PowerManager powerManager = ((PowerManager) mCtx.getSystemService(mCtx.POWER_SERVICE));
            PowerManager.WakeLock trackimagewakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::Imagetrack");

            Integer trackimageid;
            /**
             * Fallback image fetched when the requested URL cannot be read or decoded.
             */
            String noimageurl = "https://media.example/myimages/noproductimage.jpg";
            String newfilename;
            /**
             * The item id becomes part of the output file name. Two downloads with the same id
             * therefore write to the same file, and the later one overwrites the earlier.
             */
            public DownloadTrackImageTask(int itemid){
                trackimageid = itemid;
            }
            /**
             * Runs on the UI thread before doInBackground, so the lock is already held for the
             * whole download. It is released only in onPostExecute.
             */
            protected void onPreExecute() {
                super.onPreExecute();
                trackimagewakeLock.acquire();

            }

            /**
             * Only the first URL argument is used, so callers must pass at least one. The method
             * produces a Bitmap in one of three ways and then compresses it to disk.
             */
            protected String doInBackground(String... urls) {

                String fileUrl = urls[0];
                Bitmap bmp = null;
                // An empty URL skips the network and uses the bundled app icon drawable. The cast
                // assumes that drawable resource is a bitmap.
                if (fileUrl.contentEquals("")){
                    Drawable drawable = mCtx.getResources().getDrawable(R.drawable.pricetrackersgfinanceicon);
                    bmp = ((BitmapDrawable) drawable).getBitmap();
                }else {
                    // The outer catch covers any exception from opening or decoding, including a
                    // malformed URL, and falls through to the fallback image.
                    try {
                        InputStream in = new URL(fileUrl).openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        // If the fallback fetch also throws an IOException, bmp is left null.
                        try {
                            InputStream in = new URL(noimageurl).openStream();
                            bmp = BitmapFactory.decodeStream(in);
                            in.close();
                        } catch (IOException ioe) {
                            // no fallback image available
                            bmp = null;
                        }
                    }
                }
                // JPEG quality 80 is written into getExternalFilesDir(DIRECTORY_PICTURES).
                // FileOutputStream truncates an existing file of the same name. For example, item
                // 42 is saved as tracking_image_42.jpg.
                try {
                    newfilename = "tracking_image_"+trackimageid+".jpg";
                    File file = new File(mCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), newfilename);
                    FileOutputStream os = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.close();
                }catch (IOException e){
                    // When the file cannot be written, the caller receives the original URL
                    // instead of a file name, so the result can hold either form.
                    newfilename=fileUrl;
                }
                return newfilename;

            }

            /**
             * Releases the wake lock acquired in onPreExecute. The result string is not used here.
             */
            protected void onPostExecute(String result) {
                trackimagewakeLock.release();
            }

        }

        /**
         * Same flow as the tracked-item task, except that there is no empty-URL branch. Output
         * goes to trending_image_<id>.jpg under its own wake lock tag.
         */
        private class DownloadTrendImageTask extends AsyncTask<String, Void, String> {

            PowerManager powerManager = ((PowerManager) mCtx.getSystemService(mCtx.POWER_SERVICE));
            PowerManager.WakeLock trendimagewakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::Imagetrend");

            Integer trendid;
            String noimageurl = "https://media.example/myimages/noproductimage.jpg";
            String newfilename;
            public DownloadTrendImageTask(int itemid){
                trendid = itemid;
            }
            protected void onPreExecute() {
                super.onPreExecute();
                trendimagewakeLock.acquire();

            }

            /**
             * Any failure in the first fetch, an empty string included, goes straight to the
             * fallback image.
             */
            protected String doInBackground(String... urls) {
                String fileUrl = urls[0];
                Bitmap bmp = null;

                try {
                    InputStream in = new URL(fileUrl).openStream();
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                }catch (Exception e){
                    try {
                        InputStream in = new URL(noimageurl).openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    }catch (IOException ioe){
                        // no fallback image available
                        bmp = null;
                    }
                }
                // On an IOException while saving, the source URL is returned in place of the file
                // name.
                try {
                    newfilename = "trending_image_"+trendid+".jpg";
                    File file = new File(mCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), newfilename);
                    FileOutputStream os = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.close();
                }catch (IOException e){
                    newfilename=fileUrl;
                }
                return newfilename;
            }

            protected void onPostExecute(String result) {
                trendimagewakeLock.release();
            }

        }

        /**
         * Same download, fallback and save steps as the trending task, written to
         * recommendation_image_<id>.jpg.
         */
        private class DownloadRecommendImageTask extends AsyncTask<String, Void, String> {

            PowerManager powerManager = ((PowerManager) mCtx.getSystemService(mCtx.POWER_SERVICE));
            PowerManager.WakeLock recommendimagewakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriceTrackerSG::Imagerecommend");

            Integer recommendid;
            String noimageurl = "https://media.example/myimages/noproductimage.jpg";
            String newfilename;
            public DownloadRecommendImageTask(int itemid){
                recommendid = itemid;
            }
            protected void onPreExecute() {
                super.onPreExecute();
                recommendimagewakeLock.acquire();

            }

            /**
             * Takes the first URL only and returns the saved file name, or the URL if the write
             * fails.
             */
            protected String doInBackground(String... urls) {
                String fileUrl = urls[0];
                Bitmap bmp = null;

                try {
                    InputStream in = new URL(fileUrl).openStream();
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                }catch (Exception e){
                    try {
                        InputStream in = new URL(noimageurl).openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    }catch (IOException ioe){
                        // no fallback image available
                        bmp = null;
                    }
                }
                // The file is named from the id passed to the constructor, so the same id
                // overwrites the earlier image.
                try {
                    newfilename = "recommendation_image_"+recommendid+".jpg";
                    File file = new File(mCtx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), newfilename);
                    FileOutputStream os = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    os.close();
                }catch (IOException e){
                    newfilename=fileUrl;
                }
                return newfilename;
            }

            protected void onPostExecute(String result) {
                recommendimagewakeLock.release();
            }

        }



        //constructor
        private SharedPrefManager(Context context){
            // Writes the static field, so the context from the first getInstance call is the one
            // used from then on.
            mCtx = context;
        }

        /**
         * Synchronized so that concurrent first calls create only one instance. The context
         * argument is ignored once the instance exists.
         */
        public static synchronized SharedPrefManager getInstance(Context context){
            if (mInstance == null) {
                mInstance = new SharedPrefManager(context);
            }
            return mInstance;
        }

        //************************* SEARCH RESULT

        //this method will store the search results in shared preferences
        public void searchResult(String mykryxsearchresults){

            // Every method reopens the same named file in MODE_PRIVATE, so all of them read and
            // write one shared store.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The removal and the put go through the same editor with two apply calls. The key
            // ends up holding the new string.
            editor.remove(KEY_SEARCHRESULT);
            editor.apply();

            // Stores the caller's text as given, with no parsing or validation.
            editor.putString(KEY_SEARCHRESULT, mykryxsearchresults);
            editor.apply();

        }


        /**
         * Returns an empty string when no search result has been stored, like most getters here.
         */
        public String getSearchResult() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_SEARCHRESULT, "");

        }

        //************************* SEARCH HOTEL RESULT

        //this method will store the hotel search results in shared preferences
        public void searchHotelResult(String mykryxsearchhotelresults){

            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.remove(KEY_SEARCHHOTELRESULT);
            editor.apply();

            editor.putString(KEY_SEARCHHOTELRESULT, mykryxsearchhotelresults);
            editor.apply();

        }


        /**
         * Unlike the other getters, this one returns null when nothing is stored, so callers must
         * check for null and not for an empty string.
         */
        public String getSearchHotelResult() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_SEARCHHOTELRESULT, null);

        }



        //************************* TRACK ITEM
        //adds the item to the tracked list unless it is already tracked
        public boolean setTrackItem(String trackResult, Bitmap imagefile) throws JSONException, ExecutionException, InterruptedException, IOException {
            // Parses the new item first, so malformed input throws before anything is read or
            // written.
            JSONObject obj = new JSONObject(trackResult);
            JSONArray jsonArray = new JSONArray();

            // An empty string means nothing is tracked yet. In that case the new item becomes the
            // only element of a fresh array.
            String tracklist = getTrackItem();
            boolean addtoview=true;
            // The stored value must be an object with a "kryxtrack" array, which is the shape
            // written below, or getJSONArray throws.
            if (!tracklist.contentEquals("")){
                jsonArray = new JSONObject(tracklist).getJSONArray("kryxtrack");
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    String modproductimage = itemresult.optString("image","");
                    Integer modoriginalitemid = itemresult.optInt("itemid",0);
                    String modproductshop = itemresult.optString("shop","");
                    String modproducturl = itemresult.optString("itemurl","");
                    // A duplicate is found in one of two ways. When both the stored and the new
                    // item have shop "Stocks", they match on "symbol". Otherwise they match on
                    // "itemurl". For example, a stored Stocks item and a new item with a different
                    // shop are compared by itemurl, and a missing itemurl on the stored item
                    // counts as an empty string.
                    if(modproductshop.contentEquals("Stocks")&& obj.getString("shop").contentEquals("Stocks")){
                        // stocks are matched by symbol
                        if (itemresult.getString("symbol").contentEquals(obj.getString("symbol"))){
                            addtoview = false;
                            break;
                        }
                    }else if (modproducturl.contentEquals(obj.getString("itemurl"))){
                        addtoview = false;
                        break;
                    }
                }
            }
            // New items are appended at the end. Returns false, with nothing written, when a match
            // was found.
            if (addtoview){
                jsonArray.put(jsonArray.length(),obj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("kryxtrack", jsonArray);

                SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString(KEY_TRACKITEM, jsonObject.toString());
                editor.apply();

                return true;
            }else{
                return false;
            }

        }


        /**
         * Returns the whole {"kryxtrack":[...]} object as text, or an empty string when nothing is
         * tracked.
         */
        public String getTrackItem() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_TRACKITEM, "");

        }

        /**
         * Replaces the tracked item whose "itemid" equals the argument with the new JSON, keeping
         * some old price fields. Returns false when the list is empty or no id matches.
         */
        public boolean updateTrackItem(int itemid, String newTrackResult) throws JSONException, ExecutionException, InterruptedException {
            JSONObject obj = new JSONObject(newTrackResult);
            JSONArray jsonArray = new JSONArray();

            String tracklist = getTrackItem();
            boolean updtoview=false;
            // getInt throws if any stored item scanned before the match lacks an integer itemid.
            if (!tracklist.contentEquals("")){
                jsonArray = new JSONObject(tracklist).getJSONArray("kryxtrack");
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    Integer modoriginalitemid = itemresult.getInt("itemid");
                    // The new item's shop is required, because getString throws if it is missing.
                    if (itemid == modoriginalitemid){
                        String tempdata = obj.getString("shop");

                        // For a Stocks update that carries no maxprice, or a maxprice of 0, the
                        // old maxprice and minprice are copied in. For example, an update with no
                        // price range keeps a stored maxprice of 12.5 and minprice of 9.8.
                        if (obj.getString("shop").contentEquals("Stocks")&&obj.optDouble("maxprice", 0.00)==0.00){
                            obj.put("maxprice", itemresult.optDouble("maxprice", 0.00));
                            obj.put("minprice", itemresult.optDouble("minprice", 0.00));
                        }

                        // For these listed shops, a missing or zero maxprice is filled with the
                        // old item's "price", not with its old maxprice.
                        if (tempdata.contentEquals("Amazon")||tempdata.contentEquals("Lazada")||tempdata.contentEquals("Shopee")||tempdata.contentEquals("Qoo10")||tempdata.contentEquals("Ntuc")) {
                            if (obj.optDouble("maxprice", 0.00) == 0.00) {
                                obj.put("maxprice", itemresult.optDouble("price", 0.00));
                            }
                        }

                        // The old entry is removed and the new one is appended, so an updated item
                        // moves to the end. For example, [A(1), B(2)] updated for id 1 becomes [B,
                        // A'].
                        jsonArray.remove(lv);
                        updtoview = true;
                        break;
                    }

                }

                // The write happens only after a match, so the stored list never gains an item
                // through this method.
                if(updtoview){
                    //add new
                    jsonArray.put(jsonArray.length(),obj);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("kryxtrack", jsonArray);

                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_TRACKITEM, jsonObject.toString());
                    editor.apply();

                    return true;
                }else {

                    return false;
                }

            }else{ // if tracklist is empty
                return false;
            }

        }

        /**
         * Removes the first tracked item whose itemid equals the itemid in the given JSON. Both
         * the argument and every stored item scanned must carry an integer itemid.
         */
        public boolean removeTrackItem(String removeTrackResult) throws JSONException {
            JSONObject ArrObj = new JSONObject(removeTrackResult);
            int item1id = ArrObj.getInt("itemid");
            JSONArray jsonArray = new JSONArray();

            String tracklist = getTrackItem();
            boolean addtoview=false;
            if (!tracklist.contentEquals("")){
                //Recreate JSON Array
                JSONObject obj = new JSONObject();
                obj = new JSONObject(tracklist);
                jsonArray = obj.getJSONArray("kryxtrack");
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    Integer itemid = itemresult.getInt("itemid");
                    // Stops at the first match, so any later items with the same id stay stored.
                    if(itemid==item1id){
                        jsonArray.remove(lv);
                        addtoview=true;
                        break;
                    }
                }

                if (addtoview){
                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // When the last item is removed, the key is deleted instead of storing an
                    // empty array. getTrackItem then returns an empty string again and
                    // setTrackItem starts fresh.
                    if (jsonArray.length()>0){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("kryxtrack", jsonArray);
                        editor.putString(KEY_TRACKITEM, jsonObject.toString());
                    }else{
                        editor.remove(KEY_TRACKITEM);
                    }




                    editor.apply();

                    return true;
                }else {

                    return false;
                }

            }else{ // if tracklist is empty
                return false;
            }

        }

        //**************************
        //************************* Search History
        public boolean addSearchHistory(String addSearchResult) throws JSONException {
            // Appends the entry to the stored array with no duplicate check. It returns true
            // whenever the input and the stored text parse.
            JSONObject obj = new JSONObject(addSearchResult);
            JSONArray jsonArray = new JSONArray();
            String historylist = getSearchHistory();
            // The stored history is a bare JSON array. Empty storage starts a new array holding
            // just this entry.
            if (!historylist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(historylist);
                jsonArray.put(jsonArray.length(),obj);
            }else{
                jsonArray.put(obj);
            }

            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_SEARCHHISTORY, jsonArray.toString());
            editor.apply();

            return true;

        }

        public String getSearchHistory() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_SEARCHHISTORY, "");

        }

        public void clearSearchHistory() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(KEY_SEARCHHISTORY);
            editor.apply();

        }


        //************************* End Search History

        //************************* Recommend Items
        public boolean addRecommendations(String recommendResult) throws JSONException, ExecutionException, InterruptedException {
            // The two lookups below only validate the input: getString and getInt throw
            // JSONException if a field is missing or of the wrong type, before storage is touched.
            JSONObject Recommendobj = new JSONObject(recommendResult);
            // both fields are required
            Recommendobj.getString("RecommendImage");
            Recommendobj.getInt("RecommendID");
            JSONArray jsonArray = new JSONArray();
            String recommendarray = getRecommendations();
            boolean addtoview=true;
            // addtoview stays true on the empty branch, so the first recommendation is always
            // written.
            if (!recommendarray.contentEquals("")){
                jsonArray = new JSONArray(recommendarray);

                for (int lv =0; lv<jsonArray.length(); lv++) {
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    Integer itemid = itemresult.getInt("RecommendID");
                    // Duplicates are found by RecommendID alone. Every stored entry scanned must
                    // have an integer RecommendID, or getInt throws.
                    if (Recommendobj.getInt("RecommendID") == itemid) {
                        addtoview = false;
                        break;
                    }
                }

                if (addtoview) {
                    jsonArray.put(jsonArray.length(),Recommendobj);
                }

            }else{
                jsonArray.put(Recommendobj);
            }

            // On a duplicate, nothing is written.
            if (!addtoview) {
                return false;
            }

            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_RECOMMEND, jsonArray.toString());
            editor.apply();

            return true;

        }

        public String getRecommendations() {
            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_RECOMMEND, "");

        }

        /**
         * Replaces the stored recommendation with the same RecommendID and moves it to the end of
         * the array. Returns false when storage is empty or no id matches.
         */
        public boolean updateRecommendations(String newRecommendResult) throws JSONException {
            JSONObject Recommendobj = new JSONObject(newRecommendResult);
            JSONArray jsonArray = new JSONArray();

            String recommendlist = getRecommendations();

            if (!recommendlist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(recommendlist);
                boolean addtoview = false;
                    for (int lv =0; lv<jsonArray.length(); lv++){
                        JSONObject itemresult;
                        itemresult = jsonArray.getJSONObject(lv);
                        Integer itemid = itemresult.getInt("RecommendID");
                        // Only the first matching entry is removed before the loop exits.
                        if (Recommendobj.getInt("RecommendID")==itemid){
                            jsonArray.remove(lv);
                            addtoview = true;
                            break;
                        }
                    }

                if (addtoview){
                    // The replacement goes at the end of the array, not at the index of the old
                    // entry.
                    jsonArray.put(jsonArray.length(),Recommendobj);
                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_RECOMMEND, jsonArray.toString());
                    editor.apply();

                    return true;
                }else{
                    return false;
                }

            }else{
                return false;
            }

        }

        /**
         * Removes the first recommendation whose RecommendID matches the argument's RecommendID.
         */
        public boolean removeRecommendations(String removeRecommendResult) throws JSONException {
            JSONObject Recommendobj = new JSONObject(removeRecommendResult);
            JSONArray jsonArray = new JSONArray();

            String recommendlist = getRecommendations();

            if (!recommendlist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(recommendlist);
                boolean addtoview = false;
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    Integer itemid = itemresult.getInt("RecommendID");
                    if (Recommendobj.getInt("RecommendID")==itemid){
                        jsonArray.remove(lv);
                        addtoview = true;
                        break;
                    }
                }

                // Unlike removeTrackItem, this writes the array even when it becomes empty, so
                // getRecommendations then returns "[]" instead of an empty string.
                // addRecommendations parses that and appends normally.
                if (addtoview){
                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_RECOMMEND, jsonArray.toString());
                    editor.apply();

                    return true;
                }else{
                    return false;
                }

            }else{
                return false;
            }

        }

        //******************* End New Recommendations

        //************************* Tracking
        public boolean setTracking(String trackingResult){

            // Overwrites the single tracking string and always returns true. apply writes to disk
            // asynchronously.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_TRACKING, trackingResult);
            editor.apply();

            return true;
        }

        public String getTracking() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_TRACKING, "");

        }

        //************************* Worker
        public boolean setWorker(String workerResult){

            // Overwrites the single worker string and always returns true.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_WORKER, workerResult);
            editor.apply();

            return true;
        }

        public String getWorker() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_WORKER, "");

        }

        //************************* Vouchers
        public boolean setVoucherChoice(String voucherResult){

            // Overwrites the stored voucher choice and always returns true.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_VOUCHERCHOICE, voucherResult);
            editor.apply();

            return true;
        }

        public String getVoucherChoice() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_VOUCHERCHOICE, "");

        }

        //************************* Deals
        public boolean setDealsChoice(String dealsResult){

            // Overwrites the stored deals choice and always returns true.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_DEALSCHOICE, dealsResult);
            editor.apply();

            return true;
        }

        public String getDealsChoice() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_DEALSCHOICE, "");

        }

        //************************* End Deals

        //************************* TRENDING ITEMS
        //replaces the stored trending list
        public boolean addTrending(JSONArray addTrendingResult) throws JSONException, ExecutionException, InterruptedException {

            // Replaces the whole trending list with the array's JSON text and returns true. No
            // merge or duplicate check happens.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The removal is applied first. The later put on the same editor leaves the key
            // holding the new array.
            editor.remove(KEY_TRENDING);
            editor.apply();

            editor.putString(KEY_TRENDING, addTrendingResult.toString());
            editor.apply();

            return true;
        }

        public String getTrending() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_TRENDING, "");

        }
        //************************* End Trending

        //************************* Vouchers
        //adds the voucher unless it is already stored
        public boolean addVouchers(String vouchersResult) throws JSONException {
            // Appends a voucher unless an equal one is already stored, and returns whether it was
            // added.
            JSONObject VoucherResult = new JSONObject(vouchersResult);
            JSONArray jsonArray = new JSONArray();
            String voucher = getVouchers();

            if (!voucher.contentEquals("")){

                jsonArray = new JSONArray(voucher);
                boolean addtoview = true;
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    // The rule is chosen by the new voucher's shop. Qoo10 vouchers are equal when
                    // details, title, image and category all match, and getString throws if any of
                    // these is missing on either side.
                    if (VoucherResult.getString("shop").contentEquals("Qoo10")){
                        if (VoucherResult.getString("details").contentEquals(itemresult.getString("details")) &&
                                VoucherResult.getString("title").contentEquals(itemresult.getString("title")) &&
                                VoucherResult.getString("image").contentEquals(itemresult.getString("image")) &&
                                VoucherResult.getString("category").contentEquals(itemresult.getString("category"))){
                            addtoview = false;
                            break;
                        }
                    }else{
                        // Other shops compare promotionid. A stored voucher without one counts as
                        // 0, so a new voucher with promotionid 0 matches it. The new voucher
                        // itself must have an integer promotionid.
                        Integer itemid = VoucherResult.getInt("promotionid");
                        Integer oriItemid = itemresult.optInt("promotionid", 0);
                        if (itemid.equals(oriItemid)){
                            addtoview = false;
                            break;
                        }
                    }

                }
                // A duplicate returns false before anything is written. The empty-storage branch
                // below always writes.
                if (addtoview){
                    jsonArray.put(jsonArray.length(),VoucherResult);
                }else{
                    return false;
                }

            }else{
                jsonArray.put(VoucherResult);
            }

            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_VOUCHER, jsonArray.toString());
            editor.apply();

            return true;
        }

        public String getVouchers() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_VOUCHER, "");

        }

        /**
         * Replaces every stored voucher whose details and image both equal the new voucher's, then
         * appends the new voucher once.
         */
        public boolean updateVouchers(String newVouchersResult) throws JSONException {
            JSONObject Voucherobj = new JSONObject(newVouchersResult);
            JSONArray jsonArray = new JSONArray();

            String voucherlist = getVouchers();

            if (!voucherlist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(voucherlist);
                boolean addtoview = false;
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    // Both fields must exist on the new voucher and on each stored voucher, or
                    // getString throws.
                    if (Voucherobj.getString("details").contentEquals(itemresult.getString("details")) && Voucherobj.getString("image").contentEquals(itemresult.getString("image"))){
                        // The post-decrement makes the loop check the same index again after
                        // removal. For example, with [X, X', Y] where X and X' match: remove 0,
                        // recheck 0 and remove X', recheck 0 and keep Y, giving [Y, new].
                        jsonArray.remove(lv--);
                        addtoview = true;
                    }
                }

                if (addtoview){
                    // Written only if at least one match was removed. Otherwise the list is left
                    // unchanged and false is returned.
                    jsonArray.put(jsonArray.length(),Voucherobj);
                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_VOUCHER, jsonArray.toString());
                    editor.apply();

                    return true;
                }else{
                    return false;
                }

            }else{
                return false;
            }

        }

        /**
         * Removes the first stored voucher equal to the given one and returns whether one was
         * removed.
         */
        public boolean removeVouchers(String removeVoucherResult) throws JSONException {
            JSONObject VoucherResult = new JSONObject(removeVoucherResult);
            JSONArray jsonArray = new JSONArray();

            String vouchlist = getVouchers();

            if (!vouchlist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(vouchlist);
                boolean addtoview = false;
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    // Here the rule is chosen by the stored voucher's shop, while addVouchers
                    // chooses by the new voucher's shop. For a stored Qoo10 voucher, details,
                    // title, category and image must all match.
                    if (itemresult.getString("shop").contentEquals("Qoo10")){
                        if (VoucherResult.getString("details").contentEquals(itemresult.getString("details")) &&
                                VoucherResult.getString("title").contentEquals(itemresult.getString("title")) &&
                                VoucherResult.getString("category").contentEquals(itemresult.getString("category")) &&
                                VoucherResult.getString("image").contentEquals(itemresult.getString("image"))){
                            addtoview = true;
                            jsonArray.remove(lv);
                            break;
                        }
                    }else {
                        // For other shops, promotionid is compared, and a stored voucher without
                        // one counts as 0. The given voucher must carry an integer promotionid
                        // whenever a non-Qoo10 entry is scanned.
                        Integer itemid = VoucherResult.getInt("promotionid");
                        Integer oriItemid = itemresult.optInt("promotionid", 0);
                        if (itemid.equals(oriItemid)){
                            addtoview = true;
                            jsonArray.remove(lv);
                            break;
                        }
                    }
                }

                if (addtoview){
                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_VOUCHER, jsonArray.toString());
                    editor.apply();

                    return true;
                }else{
                    return false;
                }

            }else{
                return false;
            }

        }

        //End***************** VOUCHERS



        //************************* PUSHMESSAGES
        //adds the push message unless one with the same PMID is already stored
        public boolean addPushMessage(String pushMessageResult) throws JSONException{
            // Appends a push message unless one with the same PMID is already stored.
            JSONObject obj = new JSONObject(pushMessageResult);
            JSONArray jsonArray = new JSONArray();
            String messagelist = getPushMessage();
            boolean addtoview=true;
            if (!messagelist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(messagelist);
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    // Every stored message scanned must have an integer PMID, or getInt throws.
                    Integer itemid = itemresult.getInt("PMID");
                    if (obj.getInt("PMID")==itemid){
                        addtoview = false;
                        break;
                    }
                }
                if (addtoview){
                    jsonArray.put(jsonArray.length(),obj);
                }
            }else{
                jsonArray.put(obj);
            }

            // The first message into empty storage is always written. A duplicate PMID returns
            // false without writing.
            if (addtoview) {
                SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString(KEY_PUSHMESSAGE, jsonArray.toString());
                editor.apply();

                return true;
            }
            else
            {
                return false;
            }

        }

        public String getPushMessage() {

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_PUSHMESSAGE, "");

        }

        /**
         * Removes the first stored message whose PMID matches the argument's PMID.
         */
        public boolean removePushMessage(String removePushMessageResult) throws JSONException {
            JSONObject obj = new JSONObject(removePushMessageResult);
            JSONArray jsonArray = new JSONArray();
            String messagelist = getPushMessage();

            if (!messagelist.contentEquals("")){ // if array is not empty
                jsonArray = new JSONArray(messagelist);
                boolean addtoview = false;
                for (int lv =0; lv<jsonArray.length(); lv++){
                    JSONObject itemresult;
                    itemresult = jsonArray.getJSONObject(lv);
                    Integer itemid = itemresult.getInt("PMID");
                    // An empty array is stored if the last message is removed, so later reads
                    // return "[]" instead of an empty string.
                    if (obj.getInt("PMID") == itemid){
                        jsonArray.remove(lv);
                        addtoview = true;
                        break;
                    }
                }

                if (addtoview){
                    SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(KEY_PUSHMESSAGE, jsonArray.toString());
                    editor.apply();

                    return true;
                }else{
                    return false;
                }

            }else{
                return false;
            }

        }

        //************************* End PushMessages

        //*****************************************************************************

        //method to let the user login
        //this method will store the user data in shared preferences
        public void userLogin(String user){

            // Only the username is stored. The id, email and name keys read by getUser are not
            // written by this class.
            SharedPreferences sharedPreferences= mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_USERNAME, user);
            editor.apply();

        }

        //this method will checker whether user is already logged in or not
        public boolean isLoggedIn(){

            // A stored username counts as logged in, even an empty one, because only null is
            // treated as absent.
            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_USERNAME, null) != null;

        }

        //this method will give the logged in user
        public User getUser(){

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            // Missing values fall back to -1 for the id and null for the strings. Since this class
            // writes only the username, the other four fields use these defaults unless those keys
            // exist in the file.
            return new User(

                    sharedPreferences.getInt(KEY_ID, -1),
                    sharedPreferences.getString(KEY_USERNAME, null),
                    sharedPreferences.getString(KEY_EMAIL, null),
                    sharedPreferences.getString(KEY_FIRSTNAME, null),
                    sharedPreferences.getString(KEY_LASTNAME, null)

            );

        }

        //this method will logout the user
        public void logout(){

            SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Only the username is removed, which is enough to make isLoggedIn return false.
            // Tracked items, vouchers and the other stored data remain.
            editor.remove(KEY_USERNAME);
            editor.apply();

        }



    }
