package com.miravo.clip.library.adapter;

/**
 * FM radio adapter MainActivity picks for Motorola models. Motorola's own tuner library is not
 * part of this build, so the tuner is driven through the same FmRadio library as RadioAdapter.
 */
public class RadioMotorolaAdapter extends RadioAdapter
   {
   }
