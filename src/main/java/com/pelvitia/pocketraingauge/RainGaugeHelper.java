package com.pelvitia.pocketraingauge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/** 
 * Encapsulates the state and behavior of the rain gauge graphic.
 */
public class RainGaugeHelper {
	/** The rainfall measurement associated with this rain gauge. */
	private double _rainfall = 0;
	
	/** The measured height of the gauge view, set after it has been laid out. */
	private int _measuredHeight = 0;
	
	/** The measured width of the gauge view, set after it has been laid out. */
	private int _measuredWidth = 0;
	
	/** The intrinsic height of the empty gauge image. */
	private int _imageHeight = 0;
	
	/** The intrinsic width of the empty gauge image. */
	private int _imageWidth = 0;
	
	/** The context associated with this object. */
	private Activity _context;
	
	/** A flag to determine if we're attached to the SubmitMeasurement or YourLocation activity. */
	private boolean _submitMode = false;
	
	/** Update this object's image to reflect the current rainfall total. */
	public void updateWaterLevel() {
		
		// Zero or negative rainfall, including -1 for "none", leaves the gauge empty.
		int waterHeight = 0;
		if (_rainfall > 0) {
			// Full scale is 95% of the measured gauge height.
			waterHeight = (int)(_measuredHeight * 0.95);
			
			// Get the desired units for the rain gauge display.
			String units = PreferenceManager.getDefaultSharedPreferences(_context)
					.getString("units_list", "in");
			
			// Full scale is 5 in or 10 cm. E.g. 2.5 in on a 400 px gauge gives 380 * 2.5 / 5 = 190
			// px.
			if (units.equals("in")) {
				waterHeight = (_rainfall >= 5.0) ? waterHeight 
						: (int)(waterHeight * _rainfall / 5.0);
			} else {
				waterHeight = (RainGaugeUtils.toCentimetres(_rainfall) >= 10.0) ? waterHeight 
						: (int)(waterHeight * RainGaugeUtils.toCentimetres(_rainfall) / 10.0);
			}
			
			if (!_submitMode) {
				// If the water height is very small, set it to the minimum water level so that
				// we fill the bottom of the gauge.
				int waterMin = (int)(_measuredHeight * 0.015);
				if (waterHeight < waterMin) {
					waterHeight = waterMin;
				}
			}
		}
		
		// Before the pre-draw pass the measured height is 0, so the water has no size until
		// onPreDraw calls this again.
		View waterView = _context.findViewById(R.id.gaugeWater);
		waterView.requestLayout();
		waterView.getLayoutParams().height = waterHeight;
		// The width keeps the empty image's aspect ratio at the measured height.
		waterView.getLayoutParams().width = 
				(_measuredHeight * _imageWidth) / _imageHeight;
	}
	
	
	/**
	 * Sets the rainfall measurement for this object.
	 * @param rainfall The new rainfall measurement for this object.
	 */
	public void setRainfall(double rainfall) {
		_rainfall = rainfall;
		updateWaterLevel();
	}
	
	
	/** Sizes the seek bar and the gauge masks to fit the measured gauge. */
	private void layoutGauge(Activity activity) {
		// 30 dp in pixels.
		int padding = (int)(30 * activity.getResources().getDisplayMetrics().density);
		
		SeekBar waterSeek = (SeekBar)activity.findViewById(R.id.rainGaugeSeekBar);
		// A square seek bar, 80% of full-scale water height plus padding on each side.
		RelativeLayout.LayoutParams params2 = 
				new RelativeLayout.LayoutParams(
						((int)(_measuredHeight * 0.95 * 0.8)) + padding*2, 
						((int)(_measuredHeight * 0.95 * 0.8)) + padding*2);
		
		params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		waterSeek.setLayoutParams(params2);
		waterSeek.setPadding(padding, (int)(20 * activity.getResources().getDisplayMetrics().density), padding, 0);
		
		ImageView rainGauge = (ImageView)activity.findViewById(R.id.rainGaugeMask);
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(_measuredWidth, _measuredHeight);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 0, 0, padding);
		rainGauge.setLayoutParams(params);
		
		// Get the desired units for the rain gauge display.
		String units = RainGaugeUtils.getUnits(activity);
		rainGauge.setImageResource(units.equals("in") 
				? R.drawable.rain_gauge_mask_in
				: R.drawable.rain_gauge_mask_cm);		
		
		View bottomMask = activity.findViewById(R.id.rainGaugeBottomMask);
		
		params =
			new RelativeLayout.LayoutParams(_measuredWidth*5/6, ++padding);
		
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_LEFT, R.id.rainGaugeMask);
		bottomMask.setLayoutParams(params);
	}
	
	
	/** 
	 * Attach and initialize this helper to the input activity.
	 * @param activity The owning activity.
	 */
	public void attach(final Activity activity) {
		_context = activity;
		
		// Submit mode drops the minimum water level and enables layoutGauge.
		_submitMode = activity instanceof SubmitMeasurementActivity;
		
		final ImageView rainGauge = (ImageView)activity.findViewById(R.id.rainGauge);
		
		// Get the desired units for the rain gauge display.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		String units = sharedPrefs.getString(
				"units_list", "in");
		rainGauge.setImageResource(units.equals("in") 
				? R.drawable.rain_gauge_empty_in
				: R.drawable.rain_gauge_empty_cm);
		
		// Intrinsic size of the units-specific empty image, used for the water width.
		_imageHeight = rainGauge.getDrawable().getIntrinsicHeight();
		_imageWidth = rainGauge.getDrawable().getIntrinsicWidth();
		
		ViewTreeObserver vto = rainGauge.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
		    @Override 
		    public boolean onPreDraw() { 
		        // Removed on the first call so each attach measures once. A later attach adds a
		        // new listener.
		        rainGauge.getViewTreeObserver().removeOnPreDrawListener(this); 
		        _measuredHeight = rainGauge.getMeasuredHeight(); 
		        _measuredWidth = rainGauge.getMeasuredWidth();
       
		        if (activity instanceof SubmitMeasurementActivity) {
		        	layoutGauge(activity);
		        }
		        
		        updateWaterLevel();
		        // Returning true lets this frame draw.
		        return true; 
		    } 
		});
	}
	
}
