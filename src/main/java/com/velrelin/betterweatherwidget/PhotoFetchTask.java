/*
 * Downloads a background photo from the Flickr REST API and hands it to the widget renderer.
 * doInBackground calls fetchPhotoBitmap, which picks a query from WidgetSettings.bgSource and
 * parses the XML photo list. It then chooses a random entry and either searches that photo's size
 * list for one that fits a screen-sized byte budget, or builds the standard image URL.
 * onPostExecute passes the bitmap, or null on failure, to applyPhoto. applyPhoto caches it in
 * WidgetBitmapRenderer, publishes weather data and broadcasts updateHeaderAction. Any exception
 * during the fetch calls WeatherUpdateTask.setErrorState.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.graphics.BitmapCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * AsyncTask is used as a raw type, so each overridden callback casts its Object arrays and result
 * to the concrete types.
 */
public class PhotoFetchTask extends AsyncTask {

    protected Bitmap fetchPhotoBitmap(String... params) {
            Bitmap tempCachedBitmap = null;

        // Fetch a photo from the photo server and display it
        try {
            Document doc;
            Document sizesDoc;

            URL url = null;
            // Every bgSource other than 4 builds a text search. Values 0, 1, 2, 3 and 5 set the
            // search text and tags; any other value leaves both empty.
            if(WidgetSettings.bgSource != 4) {

                String badTerms = "";
                String loc = "";

                // Check for and handle a blank/invalid city
                if(WidgetSettings.bgSource == 0){
                    if (WidgetSettings.city.equals("")) {
                        loc = "city";
                        badTerms = "architecture,city,skyline";

                    } else {
                        loc = URLEncoder.encode(WidgetSettings.city, "utf-8");
                        badTerms = "landscape,architecture,city,skyline";
                    }
                }

                if(WidgetSettings.bgSource == 1){
                    loc = "landscape";
                    badTerms = "landscape";
                }

                if(WidgetSettings.bgSource == 2){
                    loc = "city";
                    badTerms = "architecture,city,skyline";
                }

                if(WidgetSettings.bgSource == 3){
                    loc = "sea";
                    badTerms = "sea,ocean,seascape,beach,seaside";
                }

                if(WidgetSettings.bgSource == 5){

                    // Ensure non-null before trying to encode it
                    if(WidgetSettings.bgSourceCustom != null && WidgetSettings.bgSourceCustom != "") {
                        loc = URLEncoder.encode(WidgetSettings.bgSourceCustom, "utf-8");
                    }
                }

                // Get photo from Flickr using a text search
                url = new URL("https://api.flickr.com/services/rest/?&method=flickr.photos.search&api_key="+WidgetSettings.flickrKey+"&text=" + loc + "&min_upload_date=1325376000&safe_search=1&sort=relevance&per_page=100&tags=" + badTerms + "&tag_mode=any");
            }

            // This is the only branch that fills url when bgSource is 4; above, the search URL is
            // built only for other values.
            if(WidgetSettings.bgSource == 4){
                // Get photo from Flickr most interesting photos
                url = new URL("https://api.flickr.com/services/rest/?&method=flickr.interestingness.getList&api_key="+WidgetSettings.flickrKey+"&per_page=50&safe_search=1");
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();

            // Pick a random photo from the results
            NodeList nodeList = doc.getElementsByTagName("photo");
            // For example, with 100 photos and a random value of 0.999 the index is 99. The clamp
            // keeps the index within 0 to length-1. With no photos it becomes 0, item(0) is null,
            // and reading its attributes throws into the catch below.
            int randInt = (int) Math.floor(Math.random()*nodeList.getLength());
            randInt = Math.max(0, Math.min(nodeList.getLength() - 1, randInt));
            Node p = nodeList.item(randInt);
            Element eElement = (Element) p;

            // Use these parameters to fetch and display the downloaded photo
            if(WidgetSettings.highResImages){

                String photoId = eElement.getAttribute("id");

                // Get photo sizes from Flickr using the photo ID we just pulled down
                url = new URL("https://api.flickr.com/services/rest/?&method=flickr.photos.getSizes&api_key="+WidgetSettings.flickrKey+"&photo_id=" + photoId);
                sizesDoc = db.parse(new InputSource(url.openStream()));
                sizesDoc.getDocumentElement().normalize();

                // Get all available photo sizes
                NodeList nodeListSizes = sizesDoc.getElementsByTagName("size");

                Display display = ((WindowManager) WidgetProvider.appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();

                display.getRealSize(size);
                // This is the byte budget for one screen of 4-byte pixels, less 1 percent. For
                // example, 1080x1920 gives 8,294,400 × 0.99 = 8,211,456 bytes.
                int maxMemory = (int)(size.x * size.y * 4 * .99);

                int iterator = 0;

                // Fetch the highest resolution available that will fit in memory; running out of
                // sizes ends in an exception
                while (true) {
                    iterator++;

                    // Starting at 1, the index walks from the last size entry toward the first.
                    // Once it passes the first entry, item returns null, the attribute read
                    // throws, and the catch block ends the loop.
                    Node nodeSize = nodeListSizes.item(nodeListSizes.getLength() - iterator);
                    Element eSizeElement = (Element) nodeSize;

                    int width = Integer.parseInt(eSizeElement.getAttribute("width"));
                    int height = Integer.parseInt(eSizeElement.getAttribute("height"));

                    // A size is accepted only if it is at most 1600 on both sides and fits the
                    // budget. For example, 1600x1067 needs 6,828,800 bytes, which is under the
                    // 8,211,456 above.
                    if(width <= 1600 && height <= 1600) {
                        if (width * height * 4 <= maxMemory) {

                            // Get the URL of the highest-resolution image
                            url = new URL(eSizeElement.getAttribute("source"));
                            URLConnection urlConnection = url.openConnection();
                            InputStream is = urlConnection.getInputStream();

                            tempCachedBitmap = BitmapFactory.decodeStream(is);
                            is.close();

                            // Reject it if the bitmap ends up being too big
                            if(BitmapCompat.getAllocationByteCount(tempCachedBitmap) <= maxMemory) {
                                return tempCachedBitmap;
                            }
                        }
                    }

                }
            }

            // Otherwise serve the standard-size image
            String farmId = eElement.getAttribute("farm");
            String serverId = eElement.getAttribute("server");
            String photoId = eElement.getAttribute("id");
            String secret = eElement.getAttribute("secret");

            url = new URL("https://farm" + farmId + ".staticflickr.com/" + serverId + "/" + photoId + "_" + secret + ".jpg");
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();

            tempCachedBitmap = BitmapFactory.decodeStream(is);
            is.close();

        } catch (Exception e) {
            WeatherUpdateTask.setErrorState();
            Log.d("BetterWeatherWidget", "Exception: " + e);
        }

        return tempCachedBitmap;
    }

    protected void handleProgress(Void... progress){
    }

    protected void applyPhoto(Bitmap result){

        // A null result also clears any previous photo, so updateWidget then draws a transparent
        // background.
        WidgetBitmapRenderer.cachedBitmap = result;

        WeatherUpdateTask.publishWeatherData();

        if(WidgetProvider.appContext != null) {
            WidgetProvider.appContext.sendBroadcast(new Intent(WidgetProvider.updateHeaderAction));
        }
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        this.handleProgress((Void[])values);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Runs off the main thread. The returned Bitmap, or null, is delivered to onPostExecute on
        // the main thread.
        return this.fetchPhotoBitmap((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.applyPhoto((Bitmap)result);
    }
}
