/*
 * Builds the rows of the portal list, choosing a cell view by the runtime JSON subclass of each
 * item. getView reuses a recycled view only when it is already the matching cell class, then fills
 * it from the item. It also attaches one of two shared touch listeners that tell the owning
 * PortalFragment whether swipe-to-dismiss should be on: station rows turn it on, and search, add,
 * empty and clip rows turn it off.
 */
package com.miravo.clip.library.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.miravo.clip.library.activity.MainActivity;
import com.miravo.clip.library.fragment.PortalFragment;
import com.miravo.clip.library.json.model.PortalClipJSONObject;
import com.miravo.clip.library.json.model.PortalSearchJSONObject;
import com.miravo.clip.library.json.model.PortalStationAddJSONObject;
import com.miravo.clip.library.json.model.PortalStationEmptyJSONObject;
import com.miravo.clip.library.json.model.PortalStationJSONObject;
import com.miravo.clip.library.view.PortalClipCell;
import com.miravo.clip.library.view.PortalSearchCell;
import com.miravo.clip.library.view.PortalStationAddCell;
import com.miravo.clip.library.view.PortalStationCell;
import com.miravo.clip.library.view.PortalStationEmptyCell;
import com.miravo.library.utility.General;

import org.json.JSONObject;

public class PortalViewAdapter extends ArrayAdapter<JSONObject>
   {
   /**
    * The activity handed to every newly created cell as its context.
    */
   private MainActivity mPortalActivity            = null;
   /**
    * Holds the PortalFragment from the constructor under its callback interface. Station cells
    * receive it in this form, and the touch listeners cast it back to PortalFragment, which holds
    * because the constructor only accepts that type.
    */
   private General.IFadeViewCallback mPortalFragment   = null;
   
   /**
    * Created once in the constructor and shared by every row, so no row allocates its own
    * listener.
    */
   View.OnTouchListener mEnableSwipeToDismiss      = null;
   View.OnTouchListener mDisableSwipeToDismiss     = null;
   
   public PortalViewAdapter (MainActivity context,
							 PortalFragment portalFragment,
                             int textViewResourceId)
      {
      // The resource id only reaches ArrayAdapter; this class's getView builds its cells in code
      // and never inflates it.
      super (context, textViewResourceId);
      
      try
         {
         General.Log.v ();
         }
      catch (Exception e)
         {}
      
      mPortalActivity = context;
      mPortalFragment = portalFragment;
      
      // Both listeners return false, so the touch is not consumed and the view's normal touch
      // handling still runs after the swipe setting changes.
      mEnableSwipeToDismiss = new View.OnTouchListener ()
         {
         @Override
         public boolean onTouch (View view, MotionEvent event)
            {
            ((PortalFragment)mPortalFragment).enableSwipeToDismiss();
            
            return false;
            }
         };
         
      mDisableSwipeToDismiss = new View.OnTouchListener ()
         {
         @Override
         public boolean onTouch (View view, MotionEvent event)
            {
            ((PortalFragment)mPortalFragment).disableSwipeToDismiss ();
            
            return false;
            }
         };
      }
      
   @Override
   public View getView (int position, View convertView, ViewGroup parent)
      {
      PortalSearchCell searchCell = null;
      PortalStationCell stationCell = null;
      PortalStationAddCell stationAddCell = null;
      PortalStationEmptyCell stationEmptyCell = null;
      PortalClipCell clipCell = null;
      // The item's runtime class, not a field inside it, decides the cell type. An item matching
      // none of the five classes skips every branch, and convertView is returned untouched, which
      // may be null.
      JSONObject object = super.getItem (position);
      
      if (object instanceof PortalSearchJSONObject)
         {
         // A recycled view of another cell type cannot be reused, so a new cell is built;
         // otherwise the recycled cell is refilled in place.
         if ((convertView == null) || (!(convertView instanceof PortalSearchCell)))
            {
            convertView = new PortalSearchCell (mPortalActivity);
            }
            
         searchCell = (PortalSearchCell)convertView;
         searchCell.setOnTouchListener (mDisableSwipeToDismiss);
         // Search and clip cells lay themselves out without being given the item.
         searchCell.setLayout ();
         }
         
      else if (object instanceof PortalStationJSONObject)
         {
         if ((convertView == null) || (!(convertView instanceof PortalStationCell)))
            {
            // Only station cells receive the fragment as well as the activity.
            convertView = new PortalStationCell (mPortalActivity, mPortalFragment);
            }
            
         stationCell = (PortalStationCell)convertView;
         // Station rows are the only rows that turn swipe-to-dismiss on when touched.
         stationCell.setOnTouchListener (mEnableSwipeToDismiss);
         stationCell.setLayout ((PortalStationJSONObject)object);
         }
         
      else if (object instanceof PortalStationAddJSONObject)
         {
         if ((convertView == null) || (!(convertView instanceof PortalStationAddCell)))
            {
            convertView = new PortalStationAddCell (mPortalActivity);
            }
            
         stationAddCell = (PortalStationAddCell)convertView;
         stationAddCell.setOnTouchListener (mDisableSwipeToDismiss);
         stationAddCell.setLayout ((PortalStationAddJSONObject)object);
         }
         
      else if (object instanceof PortalStationEmptyJSONObject)
         {
         if ((convertView == null) || (!(convertView instanceof PortalStationEmptyCell)))
            {
            convertView = new PortalStationEmptyCell (mPortalActivity);
            }
            
         stationEmptyCell = (PortalStationEmptyCell)convertView;
         stationEmptyCell.setOnTouchListener (mDisableSwipeToDismiss);
         stationEmptyCell.setLayout ((PortalStationEmptyJSONObject)object);
         }
         
      else if (object instanceof PortalClipJSONObject)
         {
         if ((convertView == null) || (!(convertView instanceof PortalClipCell)))
            {
            convertView = new PortalClipCell (mPortalActivity);
            }
            
         clipCell = (PortalClipCell)convertView;
         clipCell.setOnTouchListener (mDisableSwipeToDismiss);
         clipCell.setLayout ();
         }
         
      return convertView;
      }
   }
