/*
 * Inflates or reuses artist_list_cell rows and fills them from each artist's JSON record:
 * tile_url, name and favorite. The star's click listener captures the row's record and position,
 * writes the flipped state back into that record and passes it to
 * ArtistListFragment.favoriteClicked. The record is the only store of that state, so rows drawn
 * later show the change.
 */
package com.miravo.clip.library.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.clip.library.fragment.ArtistListFragment;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import org.json.JSONObject;

/**
 * Rows of the artist list: the artist's tile and name, and a star that marks the artist as a
 * favourite. Tapping the star flips it at once and tells the fragment, which saves the change on
 * the server.
 */
public class ArtistListViewAdapter extends ArrayAdapter<JSONObject> {
	private Context mContext = null;
	private ArtistListFragment mFragment = null;

	public ArtistListViewAdapter(Context context, int resource, ArtistListFragment fragment) {
		super(context, resource);
		try { General.Log.v(); } catch (Exception e) { }
		mContext = context;
		mFragment = fragment;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try { General.Log.v(String.format("Position: %d", position)); } catch (Exception e) { }

		// Recycled rows are reused; every field below is reset, so nothing of the previous artist
		// stays.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.artist_list_cell, parent, false);
		}

		final JSONObject artist = getItem(position);

		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
		// Clears the old tile first, so a reused row does not show the previous artist's picture
		// while the download runs.
		thumbnail.setImageBitmap(null);
		LocalModel.getSharedImageManager().download(General.getText(artist, "tile_url"), -1, -1, thumbnail, null, null);

		TextView title = (TextView) convertView.findViewById(R.id.title);
		title.setTypeface(LocalModel.getArtistTypeface());
		title.setText(General.getText(artist, "name"));
		title.setSelected(true);

		final TextView favorite = (TextView) convertView.findViewById(R.id.favorite);
		favorite.setTypeface(LocalModel.getClipAppTypeface());
		// favorite is kept as the text "true" or "false"; a missing value reads as false.
		showFavorite(favorite, Boolean.valueOf(General.getText(artist, "favorite", "false")));
		favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try { General.Log.v(); } catch (Exception e) { }

				// Reads the record, not the view, so taps alternate: "false" becomes true and is
				// stored as "true", and the next tap gives false.
				boolean isFavorite = !Boolean.valueOf(General.getText(artist, "favorite", "false"));
				try {
					// A failed put is ignored, but the star and the fragment still get the new
					// value.
					artist.put("favorite", String.valueOf(isFavorite));
				} catch (Exception e) { }
				showFavorite(favorite, isFavorite);

				// The fragment counts rows from 1 and reads the item one below the position given.
				mFragment.favoriteClicked(position + 1, isFavorite);
			}
		});

		return convertView;
	}

	private void showFavorite(TextView favorite, boolean isFavorite) {
		favorite.setText(mContext.getResources().getString(isFavorite ? R.string.icon_favorite_on : R.string.icon_favorite_off));
		// The colour resources are read as text and parsed: orange for a favourite, gray
		// otherwise.
		favorite.setTextColor(Color.parseColor(mContext.getResources().getString(isFavorite ? R.color.color_fluorescent_orange : R.color.color_gray)));
	}
}
