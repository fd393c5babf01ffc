/*
 * Wraps the Vungle SDK to preload and play rewarded video ads and reports each outcome to the
 * Unity side through CoreActivity.instance.UnitySendMessage. The constructor starts SDK
 * initialization, placements are then registered with add_vungle_placement, and
 * create_rewarded_video loads them. Only the first registered placement is checked by
 * is_loaded_rewarded_video and played by show_rewarded_video. The load and play callbacks forward
 * results and set the reward key.
 */
package com.obvalor.advertisement;

import android.content.Context;

import com.obvalor.playvegas.CoreActivity;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;

public class ADManager {
	private Context _context = null;
	
	private String _admob_ad_unit_id = null;
	private ArrayList<String> _vungle_placements = null;
	
	private Boolean _is_rewarded_video_loaded;

	public ADManager(Context ctx, String vungleAppID) {
		_context = ctx;
		
		_admob_ad_unit_id = null;
		_vungle_placements = null;

		// initialize Vungle A/D SDK
		Vungle.init(vungleAppID, _context, new InitCallback() {
			@Override
	        public void onSuccess() {
	            /* Initialization has succeeded and the SDK is ready to load an ad or play one if there is one (from a cache) */
	        }

	        @Override
	        public void onError(Throwable throwable) {
	            /* Initialization error */
	        }
	 
	        @Override
	        public void onAutoCacheAdAvailable(String placement) {
	            /* Callback informing when an ad becomes available to play for
	            a cache optimized placement Id set by the user */
	        }
	    });
	}
	
	public void set_admob_ad_unit_id(String ad_unit_id) {
		_admob_ad_unit_id = ad_unit_id;
	}
	
	/**
	 * The list is created on first use and accepts duplicate ids, so a placement added twice is
	 * loaded and reported twice.
	 */
	public void add_vungle_placement(String placement_id) {
		if(_vungle_placements == null) {
			_vungle_placements = new ArrayList<String>();
		}
		
		_vungle_placements.add(placement_id);
	}
	
	/**
	 * Sends "-1024" when the SDK is not yet initialized or no placement was added. Otherwise each
	 * placement is either loaded asynchronously, with the result arriving in vungleLoadAdCallback,
	 * or reported as loaded at once, so two ready placements produce two
	 * "rewarded_video_on_loaded" messages.
	 */
	public void create_rewarded_video() {
		if(Vungle.isInitialized() && _vungle_placements != null && _vungle_placements.size() > 0) {
			for(String placement : _vungle_placements) {
				if(Vungle.canPlayAd(placement) == false) {
					// preload the ad
					Vungle.loadAd(placement, vungleLoadAdCallback);
				}
				else {
					_is_rewarded_video_loaded = true;
					
					// The loaded message is skipped while the activity is in the background.
					if(CoreActivity._in_background == false) {
						CoreActivity.instance.UnitySendMessage(
							"rewarded_video_on_loaded" ,
				            ""
						);
					}
				}
			}
		}
		else {
			if(CoreActivity.instance != null) {
				CoreActivity.instance.UnitySendMessage(
					"rewarded_video_failed_to_load" ,
		            "-1024"
				);
			}
		}
	}
	
	/**
	 * Load failures report "-1023", which keeps them apart from the "-1024" sent when loading
	 * could not even start.
	 */
	private final LoadAdCallback vungleLoadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
        	_is_rewarded_video_loaded = true;
        	
            if(CoreActivity._in_background == false) {
        		CoreActivity.instance.UnitySendMessage(
					"rewarded_video_on_loaded" ,
		            ""
				);
        	}
        }
        
        @Override
        public void onError(String id, Throwable throwable) {
        	if(CoreActivity.instance != null) {
				CoreActivity.instance.UnitySendMessage(
					"rewarded_video_failed_to_load" ,
		            "-1023"
				);
        	}
        }
    };
    
    private final PlayAdCallback vunglePlayAdCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String id) {
            /* Callback notifying when an ad has started playing */
        }
        
        @Override
        public void onAdEnd(
        		String id,
        		boolean completed,
        		boolean isCTAClicked
        ) {
            // The reward key is set when the ad was watched to the end or its call-to-action was
            // clicked, while the closed message is sent either way.
            if(completed || isCTAClicked) {
            	if(CoreActivity.instance != null) {
            		CoreActivity.instance.SetAdRewardKey("rewarded");
            	}
            }
            
            if(CoreActivity.instance != null) {
				CoreActivity.instance.UnitySendMessage(
					"rewarded_video_on_closed" ,
		            ""
				);
			}
        }

        @Override
        public void onError(String id, Throwable throwable) {
            /* Callback notifying when a mediation provider has
            generated an error while playing the ad */
        }
    };
	
	/**
	 * Only the first placement decides readiness, and the result is false before initialization or
	 * with no placements.
	 */
	public boolean is_loaded_rewarded_video() {
		boolean res = false;
		
		if(Vungle.isInitialized() && _vungle_placements != null && _vungle_placements.size() > 0) {
			res = Vungle.canPlayAd(_vungle_placements.get(0));
		}
		
		return res;
	}
	
	public boolean show_rewarded_video() {
		if(is_loaded_rewarded_video()) {
			// The null argument passes no ad configuration to playAd.
			Vungle.playAd(_vungle_placements.get(0), null, vunglePlayAdCallback);
			return true;
		}
		
		return false;
	}
}
