/*
 * The result carries the requested clip id, entourage ids, section and position as strings,
 * alongside the produced clips as a JSONArray.
 */
package com.miravo.library.Iadapter;

import org.json.JSONArray;

/**
 * Receives the clips a materialize request produced; the listener also tells whether a clip is already materialized.
 */
public interface IClipMaterializeModelPostCallback {

	void onClipMaterializePostResult(String clipId, String entourageIds, JSONArray clips, String section, String position);
	void onClipMaterializePostException(Exception exception);
	boolean onClipMaterializedExists(String clipId);
}
