package com.cydaza.gallery.lagu.vespa;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * {@link ImageView} that tints its drawable with a color state list given via
 * XML attribute or {@link #setTint(ColorStateList, PorterDuff.Mode)}
 */
public class TintableImageView extends ImageView {
	/**
	 * Mode used to blend the bitmap with the tint color when drawing into the
	 * canvas
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	/** Tint color */
	private ColorStateList tint;

	public TintableImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.loadTintAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Updates the tint applied to the bitmap by calling the
	 * {@link #setColorFilter(int, PorterDuff.Mode)}; if no tint color is set, nothing happens
	 */
	private void updateTint() {
		if (this.tint != null) {
			// NOTE: We retrieve the default color for the given state. This may be 0, which
			// may effectively hide the drawable.
			this.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}
	}

	/**
	 * Loads the tint attributes; if the tint color is defined, the bitmap's
	 * color filter will be set to tint its color
	 * 
	 * @param context  context
	 * @param attrs    attribute set
	 * @param defStyle default style
	 * 
	 * @see #TintableImageView(Context, AttributeSet) constructors
	 */
	private void loadTintAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		try {
			// With a null context, no attributes are read and the view stays untinted.
			if (context != null) {
				// Use the attributes to get the needed values and load the color
				final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				final int tintResourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
				// Resource references go through AppCompatResources; otherwise an inline color is
				// read directly.
				if (tintResourceId != 0) {
					this.tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResourceId);
				} else {
					this.tint = attributes.getColorStateList(R.styleable.TintableImageView_tint);
				}
				// Recycled before applying the tint; attributes must not be read after this line.
				attributes.recycle();
				// Apply the color filter
				this.updateTint();
			}
		} catch (final Resources.NotFoundException e) {
			// missing tint resource: the view stays untinted
		}
	}

	/**
	 * Sets the tint color to apply a color filter to this image
	 * 
	 * @param tint     tint color
	 * @param tintMode tint mode
	 */
	public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode) {
		this.tint = tint;		
		this.tintMode = tintMode;
		// A null tint clears any existing filter; updateTint instead leaves it in place.
		if (this.tint != null) {
			super.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), tintMode);
			this.invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists need re-resolving; a plain color keeps the filter set at load or by
		// setTint.
		if (this.tint != null && this.tint.isStateful()) {
			// The tint is a state list instance
			this.updateTint();
		}
	}
}
