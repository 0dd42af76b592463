/*
 * Fetches a background photo for the widget. It builds a Flickr photo-search query from the
 * background-source setting, parses the XML reply, picks one listed photo at random and downloads
 * it as a bitmap. Back on the main thread, the bitmap becomes WidgetCanvas.background.
 * WeatherServiceAsync then copies its buffered data onto the widget, and a header-update broadcast
 * goes out through the provider's static context. Any failure in the background step sets the
 * widget's no-connection state and yields a null bitmap.
 */
package com.velrelin.betterweatherwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ImageServiceAsync extends AsyncTask<String, Void, Bitmap> {

	@Override
	protected Bitmap doInBackground(String... params) {
        Bitmap bmp = null;
        
		try
		{
			String text;
			String tags;
			// bgSource picks the query. 0 uses the configured city, with generic city terms when
			// it is empty; 1 to 3 are fixed themes; 4 is custom text with no tags; any other value
			// sends empty text and tags. Only values taken from settings are URL-encoded, because
			// the fixed words need no escaping.
			if(WidgetSettings.bgSource == 0)
			{
				if("".equals(WidgetSettings.city))
				{
					text = "city";
					tags = "architecture,city,skyline";
				}
				else
				{
					text = URLEncoder.encode(WidgetSettings.city, "utf-8");
					tags = "landscape,architecture,city,skyline";
				}
			}
			else if(WidgetSettings.bgSource == 1)
			{
				text="landscape";
				tags="landscape";
			}
			else if(WidgetSettings.bgSource == 2)
			{
				text="city";
				tags="architecture,city,skyline";
			}
			else if(WidgetSettings.bgSource == 3)
			{
				text="sea";
				tags="sea,ocean,seascape,beach,seaside";
			}
			else if(WidgetSettings.bgSource == 4)
			{
				if(WidgetSettings.bgSourceCustom != null && !"".equals(WidgetSettings.bgSourceCustom))
					text = URLEncoder.encode(WidgetSettings.bgSourceCustom, "utf-8");
				else text = "";
				tags = "";
			}
			else
			{
				text = "";
				tags = "";
			}
			
			String min_upload_date = "1325376000";
			String safe_search = "1";
			String sort = "relevance";
			String per_page = "100";
			String tag_mode = "any";
			
			// Create the url.
			URL url = new URL("https://api.flickr.com/services/rest/?&method=flickr.photos.search" + 
					"&api_key=" + WidgetSettings.FLICKR_API_KEY +
					"&text=" + text +
					"&min_upload_date=" + min_upload_date +
					"&safe_search=" + safe_search +
					"&sort=" + sort +
					"&per_page=" + per_page +
					"&tags=" + tags +
					"&tag_mode=" + tag_mode);
			// Create the factory.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved.
			try
			{
				// A parser without this feature throws, and the exception is ignored. Parsing then
				// goes ahead with only the entity-reference setting below.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException ignored)
			{
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Parse the xml.
			Document doc = db.parse(new InputSource(url.openStream()));
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = doc.getElementsByTagName("photo");
			// This gives an index in [0, length). With no photo elements, item returns null and
			// the attribute reads below throw. The catch turns that into the no-connection state.
			int randIndex = (int) Math.floor(Math.random() * nodeList.getLength());
			Element randPhoto = (Element) nodeList.item(randIndex);
	
			String farm_id = randPhoto.getAttribute("farm");
			String server_id = randPhoto.getAttribute("server");
			String id = randPhoto.getAttribute("id");
			String secret = randPhoto.getAttribute("secret");
			

			// Create the url.
			URL bmpurl = new URL("https://farm" + farm_id + 
					".staticflickr.com/" + server_id + "/" + 
					id + "_" + secret + ".jpg");
			
	        URLConnection conn = bmpurl.openConnection();
	        InputStream in = conn.getInputStream();
	        // Load the background image.
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		}
		catch(Exception e)
		{
			// Encoding, network, parse or missing-photo errors all land here. bmp is still null
			// unless the decode already finished.
			WeatherServiceAsync.setWidgetNoConnection();
			Log.d("BetterWeatherWidget", "Exception: " + e);
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap result) 
	{ 
		// This runs on the main thread and stores the result even when it is null. The broadcast
		// is skipped when no static context has been set.
		WidgetCanvas.background = result;
		WeatherServiceAsync.copyBufferToWidget();
		Context context = WidgetProvider.staticContext;
		if(context != null)
        {
            Intent updateServiceIntent = new Intent(WidgetProvider.UPDATE_HEADER);
            context.sendBroadcast(updateServiceIntent);
        }
    } 
	@Override
    protected void onPreExecute()  
    {
				
    }
	@Override
    protected void onProgressUpdate(Void... values) 
	{
		
	}
}
