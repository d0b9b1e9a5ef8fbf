/*
 * Shows or hides a bottom-docked panel, optionally sliding it up from below or sliding and fading
 * it out. setExpanded is the only entry point: it flips the expanded flag, sets layout params and
 * visibility, and builds one AnimationSet using the duration read from XML and the fade animation
 * loaded in the constructor. On an animated hide the panel stays visible while it moves, and
 * hideListener sets it GONE at the end. SavedState carries the parent view state plus one int
 * through a Parcel.
 */
package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

	/**
	 * Starts false, so a first setExpanded(false, ...) does nothing even when the panel is on
	 * screen.
	 */
	private boolean expanded = false;
	private Animation fadeAnimation = null;
	private int duration = 300;
	
	// Hides the panel once the slide-out animation has finished
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {
			//empty
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
			//empty
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(GONE);
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The animation duration in milliseconds, defaulting to 300.
		duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		a.recycle();
		
		// Loaded once and reused by every animated hide.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	public final void setExpanded(boolean expand, boolean animate) {
		if (expand != expanded) {
			// False when no part of the panel is on screen; a hide then skips the animation and
			// goes straight to GONE.
			boolean isVisible = getLocalVisibleRect(new Rect());
			TranslateAnimation translateAnimation = null;
			AnimationSet set = new AnimationSet(true);
            expanded = expand;
			
			if(expanded) {			
				// Pins the panel full width to the bottom of a RelativeLayout parent before it
				// becomes visible.
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				setLayoutParams(rp);
				setVisibility(VISIBLE);
				if (animate) {
                    // Starts one panel height below its final place, e.g. 200 px lower for a 200
                    // px panel; a height of 0 gives no visible slide.
                    translateAnimation = new TranslateAnimation(0, 0, getHeight(), 0);
                }
			}
			else {
				if (animate && isVisible) {
					translateAnimation = new TranslateAnimation(0, 0, 0, getHeight());
					// GONE is deferred to the listener so the panel is still drawn while it slides
					// out.
					translateAnimation.setAnimationListener(hideListener);
					set.addAnimation(fadeAnimation);
				}
				else {
					setVisibility(GONE);
				}
			}
			
			// translateAnimation stays null when not animating or when hiding a panel that is off
			// screen, so nothing is started.
			if (animate && translateAnimation != null) {
				set.addAnimation(translateAnimation);
				// Applies to the fade and the slide together, and the set's interpolator is shared
				// by both because it was built with true.
				set.setDuration(duration);
				set.setInterpolator(new AccelerateInterpolator(1.0f));
				startAnimation(set);
			}
		}
	}
		
	static class SavedState extends View.BaseSavedState {
		int savedValue;
		
		private SavedState(Parcel in) {
            super(in);
            // Must read in the same order that writeToParcel writes.
            savedValue = in.readInt();
        }
 
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) { 
                return new SavedState(in); 
            }
     
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
	}
}
