/*
 * Downloads an RSS feed and turns its items into episode JSON objects. fetchRSS opens the URL and
 * returns the body stream, following 301, 302 and 303 redirects by calling itself with the
 * Location header. parseRSS then walks the XML with a pull parser and fills one JSONObject per
 * item, under keys named after PodcastAdapter. It also gathers image candidates, which bestImage
 * narrows to one thumbnail when the item closes. A channel-level image URL, read outside any item,
 * is the fallback thumbnail for every item, and items without an episode URL are dropped.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.miravo.library.utility.General;
import com.miravo.library.utility.Network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSAdapter implements IRSSAdapter
   {
   @Override
   public InputStream fetchRSS (final Context context, final String rssURL)
      {
      try
         {
         General.Log.d ();
         }
      catch (Exception e)
         {}
      HttpURLConnection httpURLConnection = null;
      InputStream inStream = null;
      int responseCode = 0;
      
      try
         {
         // Every failure, from opening the connection to reading the status, lands in the catch
         // below and leaves the result null, so callers must handle a null stream.
         httpURLConnection = Network.getURLConnection (rssURL);
      	
         responseCode = httpURLConnection.getResponseCode ();
         
         // Only 200 and 204 yield a stream; any other status, such as 404 or 500, returns null
         // without reading the body.
         if ((responseCode == 200) ||
            (responseCode == 204))
            {
            inStream = httpURLConnection.getInputStream ();
            }
        else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP) ||
              (responseCode == HttpURLConnection.HTTP_MOVED_PERM) ||
              (responseCode == HttpURLConnection.HTTP_SEE_OTHER))
            {
            // Each redirect is a fresh recursive call, so a chain of 301 then 200 returns the
            // stream of the final URL. A missing Location header passes null into the next call.
            String redirectURL = httpURLConnection.getHeaderField ("Location");
            inStream = fetchRSS (context, redirectURL);
            }
         }
         
      catch (Exception e)
         {
         e.printStackTrace ();
         }
         
      return inStream;
      }
   
   @Override
   public Vector<JSONObject> parseRSS (InputStream rawRSS, int maxItems)
      {
      try
         {
         General.Log.d ();
         }
      catch (Exception e)
         {}
      // A null stream returns this empty vector. A parse error also ends in a return of it,
      // holding the items that were complete before the error.
      Vector<JSONObject> vector = new Vector<JSONObject> ();
      
      if (rawRSS != null)
         {
         JSONObject json = null;
         Vector<JSONObject> images = null;
         XmlPullParser parser = null;
         // Name of the current tag, also written to the debug log after each event.
         String ident = null;
         // Channel image URL. It stays null until an image tag outside any item sets it to the
         // empty string, which arms the next url tag to fill it.
         String location = null;
         String attributeName = null;
         int eventType = 0;
         
         try
            {
            parser = XmlPullParserFactory.newInstance ().newPullParser ();
            parser.setInput (rawRSS, "UTF-8");
            eventType = parser.getEventType ();
            
            // Parsing stops as soon as maxItems episodes are kept. With maxItems 3 the rest of the
            // feed is never read, and with maxItems 0 nothing is read.
            while ((eventType != XmlPullParser.END_DOCUMENT) &&
                    (vector.size () < maxItems))
               {
               if (eventType == XmlPullParser.START_TAG)
                  {
                  ident = parser.getName ();
                  
                  // An item start replaces any open episode and its image list; tags seen after it
                  // fill this object until the matching end tag.
                  if (ident.equalsIgnoreCase ("item"))
                     {
                     json = new JSONObject ();
                     images = new Vector<JSONObject> ();
                     }
                  else if (json == null)
                     {
                     // Outside an item only the channel image is read; channel-level title, link
                     // and description tags also reach this branch and are ignored.
                     if (ident.equalsIgnoreCase ("image"))
                        {
                        location = "";
                        }
                     else if (ident.equalsIgnoreCase ("url") &&
                              (location == ""))
                        {
                        location = parser.nextText ();
                        }
                     }
                  else if (ident.equalsIgnoreCase ("pubDate"))
                     {
                     // The raw pubDate is kept as is, and its first four space-separated parts
                     // also become the episode title: "A B C D E" gives "A B, C, D". A value with
                     // three parts or fewer sets no title.
                     String date = parser.nextText ();
                     
                     if (date != null)
                        {
                        json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_PUB_DATE", date);
                        
                        String[] components = date.split (" ");
                        
                        if (components.length > 3)
                           {
                           date = String.format ("%s %s, %s, %s", components[0], components[1], components[2], components[3]);
                           }
                        else
                           {
                           date = null;
                           }
                        }
                        
                     if (date != null)
                        {
                        try
                           {
                           General.Log.v (date);
                           }
                        catch (Exception e)
                           {}
                        
                        json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_TITLE", date);
                        }
                     }
                  else if (ident.equalsIgnoreCase ("title"))
                     {
                     // The item title is stored under the subtitle key, because the title key
                     // carries the formatted date.
                     String title = parser.nextText ();
                     
                     try
                        {
                        General.Log.v (title);
                        }
                     catch (Exception e)
                        {}
                     
                     json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_SUBTITLE", title);
                     }
                  else if (ident.equalsIgnoreCase ("link"))
                     {
                     String link = parser.nextText ();
                     
                     try
                        {
                        General.Log.v (link);
                        }
                     catch (Exception e)
                        {}
                     
                     // A link counts only when it begins with http. Link, description and video
                     // media:content all write the same URL key, so the last of them in document
                     // order wins.
                     if ((link != null) &&
                        (link.startsWith ("http")))
                        {
                        json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", link);
                        }
                     }
                  else if (ident.equalsIgnoreCase ("description"))
                     {
                     String description = parser.nextText ();
                     
                     try
                        {
                        General.Log.v (description);
                        }
                     catch (Exception e)
                        {}
                     
                     // The episode URL is the last link in the description markup
                     String url = "";
                     int indexHTTP = description.lastIndexOf ("http");
                     
                     if (indexHTTP != -1)
                        {
                        // Takes the text from the last http up to the first quote-and-bracket
                        // after it, so an anchor at the end of the description yields exactly its
                        // href. With no such closing, the URL key keeps its earlier value.
                        url = description.substring (indexHTTP);
                        
                        if (url != null)
                           {
                           int indexQuote = url.indexOf ("\">");
                           
                           if (indexQuote != -1)
                              {
                              url = url.substring (0, indexQuote);
                              
                              if (url != null)
                                 {
                                 json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", url);
                                 }
                              }
                           }
                        }
                     }
                  else if (ident.equalsIgnoreCase ("enclosure"))
                     {
                     // An enclosure is treated as an image when it has no type, or when its type
                     // starts with "image" in any letter case; enclosures of other types, such as
                     // audio, are ignored here.
                     String url = parser.getAttributeValue (null, "url");
                     String type = parser.getAttributeValue (null, "type");
                     
                     if ((url != null) &&
                        ((type == null) || type.regionMatches (true, 0, "image", 0, 5)))
                        {
                        try
                           {
                           General.Log.v (url);
                           }
                        catch (Exception e)
                           {}
                        
                        JSONObject imageJSON = new JSONObject ();
                        
                        imageJSON.put ("url", url);
                        // Width and height are stored as raw attribute strings and may be missing;
                        // bestImage reads them with a default of 0.
                        imageJSON.put ("width", parser.getAttributeValue (null, "width"));
                        imageJSON.put ("height", parser.getAttributeValue (null, "height"));
                        
                        images.add (imageJSON);
                        }
                     }
                  else if (ident.equalsIgnoreCase ("media:thumbnail"))
                     {
                     // Thumbnails are image candidates whatever their other attributes.
                     String url = parser.getAttributeValue (null, "url");
                     
                     if (url != null)
                        {
                        try
                           {
                           General.Log.v (url);
                           }
                        catch (Exception e)
                           {}
                        
                        JSONObject imageJSON = new JSONObject ();
                        
                        imageJSON.put ("url", url);
                        imageJSON.put ("width", parser.getAttributeValue (null, "width"));
                        imageJSON.put ("height", parser.getAttributeValue (null, "height"));
                        
                        images.add (imageJSON);
                        }
                     }
                  else if (ident.equalsIgnoreCase ("media:content"))
                     {
                     String medium = parser.getAttributeValue (null, "medium");
                     
                     // A media:content with a video medium supplies the episode URL; one with no
                     // medium or an image medium becomes a thumbnail candidate; any other medium
                     // is ignored.
                     if ((medium != null) &&
                        (medium.equals ("video")))
                        {
                        String url = parser.getAttributeValue (null, "url");
                        
                        if (url != null)
                           {
                           try
                              {
                              General.Log.v (url);
                              }
                           catch (Exception e)
                              {}
                           
                           json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL", url);
                           }
                        }
                     else if ((medium == null) ||
                        (medium.equals ("image")))
                        {
                        String url = parser.getAttributeValue (null, "url");
                        
                        if (url != null)
                           {
                           try
                              {
                              General.Log.v (url);
                              }
                           catch (Exception e)
                              {}
                           
                           JSONObject imageJSON = new JSONObject ();
                           
                           imageJSON.put ("url", url);
                           imageJSON.put ("width", parser.getAttributeValue (null, "width"));
                           imageJSON.put ("height", parser.getAttributeValue (null, "height"));
                           
                           images.add (imageJSON);
                           }
                        }
                     }
                  }
               else if (eventType == XmlPullParser.END_TAG)
                  {
                  ident = parser.getName ();
                  
                  if (ident.equalsIgnoreCase ("item"))
                     {
                     try
                        {
                        // Asks for the largest image under 800,000 pixels whose shape is close to
                        // 16:9, then falls back to the channel image. With neither, no image key
                        // is set.
                        String thumbnail = bestImage (images, 800000.0f, 16f / 9f);
                        
                        if (TextUtils.isEmpty(thumbnail))
                           {
                           if (!(TextUtils.isEmpty(location)))
                              {
                              json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE", location);
                              }
                           }
                        else
                           {
                           json.put ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_IMAGE", thumbnail);
                           }
                           
                        // JSONObject.get throws JSONException when the key is missing, which sends
                        // the episode to the catch instead of into the vector.
                        if (json.get ("com.miravo.clip.library.adapter.PodcastAdapter.EPISODE_URL") != null)
                           {
                           vector.add (json);
                           }
                        }
                     catch (JSONException _e)
                        {
                        // Drop this episode when it has no URL
                        }
                     finally
                        {
                        // Clearing both makes tags between items take the json == null branch, so
                        // they cannot write into a finished episode.
                        json = null;
                        images = null;
                        }
                     }
                  }
                  
               try
                  {
                  General.Log.d (ident);
                  }
               catch (Exception e)
                  {}
               try
                  {
                  General.Log.d (attributeName);
                  }
               catch (Exception e)
                  {}
               // Advances to the next event. Text events and end tags other than item fall through
               // the checks above.
               eventType = parser.next ();
               }
            }
            
         catch (Exception e)
            {
            }
         }
         
      return vector;
      }
      
   /**
    * Picks one URL from the candidates. Among images below the _pixels cap whose aspect ratio is
    * close to the target, it takes the one with the most pixels; failing that, the last candidate;
    * for an empty list, null.
    */
   private String bestImage (Vector<JSONObject> images, float _pixels, float aspect)
      {
      try
         {
         General.Log.d ();
         }
      catch (Exception e)
         {}
      String bestImage = null;
      float bestPixels = 0;
      
      for (JSONObject imageJSON: images)
         {
         if (imageJSON != null)
            {
            float width = Float.valueOf (General.getText (imageJSON, "width", "0"));
            float height = Float.valueOf (General.getText (imageJSON, "height", "0"));
            // An image without dimensions counts as zero pixels, which never beats the starting
            // best of zero, so it can only win through the fallback below.
            float thesePixels = width * height;
            
            // The cap is strict. Against 800,000, 1280x720 is 921,600 pixels and is skipped, while
            // 960x540 at 518,400 pixels is considered.
            if (thesePixels < _pixels)
               {
               float smallest = Math.min (aspect, width / height);
               float largest = Math.max (aspect, width / height);
               
               // Similarity is the smaller ratio over the larger, 1.0 for an exact match. 960x540
               // against 16:9 gives 1.0 and passes, while a square 640x640 gives 1/1.78, about
               // 0.56, and fails the 0.65 test.
               float thisAspect = (largest > 0 ? (smallest / largest) : 0);
               
               if ((thisAspect > 0.65) &&
                  (thesePixels > bestPixels))
                  {
                  bestPixels = thesePixels;
                  bestImage = General.getText (imageJSON, "url");
                  }
               }
            }
         }
         
      if ((bestImage == null) &&
         (images.size () > 0))
         {
         // Without a qualifying image, the last candidate in document order is used regardless of
         // its size or shape.
         bestImage = General.getText (images.get (images.size () - 1), "url");
         }
         
      return bestImage;
      }
   }
