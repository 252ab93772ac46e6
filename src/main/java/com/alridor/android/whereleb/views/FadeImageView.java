/*
 * A RelativeLayout that stacks a placeholder image, a normal image and a top-crop image, and
 * cross-fades from the placeholder to a loaded bitmap. setTopCrop flips isTopCrop, which setImage,
 * resetImage and changeImage read to pick which ImageView gets the bitmap, so it must be called
 * before any image is set. setImage swaps instantly, changeImage fades, and resetImage stops
 * running fades and puts back either the placeholder or a bitmap.
 */
package com.alridor.android.whereleb.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.DataAccess;

public class FadeImageView extends RelativeLayout {
	
	/**
	 * Chooses ivTopCropImage over ivImage as the bitmap target; once set by setTopCrop it is never
	 * cleared.
	 */
	private boolean isTopCrop = false;
	
	public FadeImageView(Context context) {
		super(context);
		
		inflateView(context, null);
	}
	
	public FadeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflateView(context, attrs);
	}
	
	public FadeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflateView(context, attrs);
	}
	
	private void inflateView(Context context, AttributeSet attrs) {
		// Inflates the child views into this layout, so every findViewById below searches the
		// inflated children.
		inflate(context, R.layout.view_fadeimage, this);

		if (attrs != null) {
			ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
			ImageView ivPlaceHolder = (ImageView) findViewById(R.id.ivPlaceHolder);
			ImageView ivTopCropImage = (ImageView) findViewById(R.id.ivTopCropImage);
			
			// Built from the same XML attributes as this view, so the image takes the size
			// declared for the FadeImageView; margins are zeroed because the outer view already
			// applies them.
			RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(context, attrs);
			lpImage.topMargin = 0;
			lpImage.leftMargin = 0;
			ivImage.setLayoutParams(lpImage);
			
			RelativeLayout.LayoutParams lpPlaceHolder = new RelativeLayout.LayoutParams(context, attrs);
			lpPlaceHolder.topMargin = 0;
			lpPlaceHolder.leftMargin = 0;
			ivPlaceHolder.setLayoutParams(lpPlaceHolder);
			
			// Same width as the main image, but height wraps the bitmap so changeImage can resize
			// it; hidden until setTopCrop.
			RelativeLayout.LayoutParams lpTopCrop = new RelativeLayout.LayoutParams(lpImage.width, LayoutParams.WRAP_CONTENT);
			lpTopCrop.topMargin = 0;
			ivTopCropImage.setLayoutParams(lpTopCrop);
			ivTopCropImage.setVisibility(View.GONE);
		}
	}
	
	public void setImageScaleType(ImageView.ScaleType sType) {
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		ivImage.setScaleType(sType);
	}
	
	public void setImageAdjustableSize(int maxWidth, int maxHeight) {
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		ivImage.setMaxHeight(maxHeight);
		ivImage.setMaxWidth(maxWidth);
		
		// The max width and height only take effect with adjustViewBounds on.
		ivImage.setAdjustViewBounds(true);
	}
	
	public void setTopCrop() {
		((ImageView) findViewById(R.id.ivImage)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.ivTopCropImage)).setVisibility(View.VISIBLE);
		isTopCrop = true;
	}
	
	public void setPlaceHolderScaleType(ImageView.ScaleType sType) {
		ImageView ivPlaceHolder = (ImageView) findViewById(R.id.ivPlaceHolder);
		ivPlaceHolder.setScaleType(sType);
	}
	
	public void setPlaceHolderImage(int resID) {
		ImageView ivPlaceHolder = (ImageView) findViewById(R.id.ivPlaceHolder);
		ivPlaceHolder.setVisibility(View.VISIBLE);
		ivPlaceHolder.setImageBitmap(DataAccess.getInstance().getBitmapFromResource(getResources(), resID));
	}
	
	public void setNoPlaceHolderImage() {
		((ImageView) findViewById(R.id.ivPlaceHolder)).setImageBitmap(null);
	}
	
	public void setImage(Bitmap bitmap) {
		((ImageView) findViewById(R.id.ivPlaceHolder)).setVisibility(View.GONE);
		
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		ImageView ivTopCropImage = (ImageView) findViewById(R.id.ivTopCropImage);
		
		if (isTopCrop) {
			ivTopCropImage.setImageBitmap(bitmap);
		} else {
			ivImage.setImageBitmap(bitmap);
		}
	}
	
	public void resetImage(Bitmap bitmap) {
		ImageView ivPlaceHolder = (ImageView) findViewById(R.id.ivPlaceHolder);
		ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
		ImageView ivTopCropImage = (ImageView) findViewById(R.id.ivTopCropImage);
		
		// Stopping any running fade first means a pending fade-out cannot later hide the
		// placeholder this method may show. Clearing a started fade still fires its end, posted
		// after this method, so the fade-out's listener is dropped first.
		if (ivPlaceHolder.getAnimation() != null)
			ivPlaceHolder.getAnimation().setAnimationListener(null);
		ivPlaceHolder.clearAnimation();
		ivImage.clearAnimation();
		ivTopCropImage.clearAnimation();
		
		// A null bitmap clears whichever image is active and shows the placeholder again.
		if (bitmap == null) {
			ivPlaceHolder.setVisibility(View.VISIBLE);
			if (isTopCrop) {
				ivTopCropImage.setImageBitmap(bitmap);
			} else {
				ivImage.setImageBitmap(bitmap);
			}
		} else {
			setImage(bitmap);
		}
	}
	
	public void changeImage(Bitmap bitmap) {
		final ImageView ivPlaceHolder = (ImageView) findViewById(R.id.ivPlaceHolder);
		final ImageView ivTopCropImage = (ImageView) findViewById(R.id.ivTopCropImage);
		final ImageView ivImage = (ImageView) findViewById(R.id.ivImage);

		Animation fadeInAnim = AnimationUtils.loadAnimation(Configuration.getAppContext(), R.anim.fadein);
		Animation fadeOutAnim = AnimationUtils.loadAnimation(Configuration.getAppContext(), R.anim.fadeout);
		
		// The placeholder fades out while the chosen image fades in over it.
		ivPlaceHolder.startAnimation(fadeOutAnim);
        if (isTopCrop) {
        	ivTopCropImage.setImageBitmap(bitmap);
        	
        	// Ratio of view width to bitmap width, e.g. 720 / 360 = 2.0; before layout getWidth()
        	// is 0, so the factor is 0 and no scaling happens.
        	float scaleFactor = (float)ivTopCropImage.getWidth() / (float)ivTopCropImage.getDrawable().getIntrinsicWidth();
        	if (scaleFactor > 1) {
        		Matrix matrix = ivTopCropImage.getImageMatrix();
        		// Scales both axes equally so the bitmap fills the width and keeps its aspect
        		// ratio.
        		matrix.setScale(scaleFactor, scaleFactor);
        		ivTopCropImage.setImageMatrix(matrix);
        		
        		RectF rect = new RectF(0, 0, ivTopCropImage.getDrawable().getIntrinsicWidth(), ivTopCropImage.getDrawable().getIntrinsicHeight());
        		// Maps the bitmap bounds through the scale, e.g. 360x240 at 2.0 becomes 720x480,
        		// and the view is resized to that.
        		matrix.mapRect(rect);
        		
        		RelativeLayout.LayoutParams lpTopCrop = new RelativeLayout.LayoutParams((int) rect.width(), (int)rect.height());
        		ivTopCropImage.setLayoutParams(lpTopCrop);
        	}
        	ivTopCropImage.startAnimation(fadeInAnim);
        } else {
        	ivImage.setImageBitmap(bitmap);
        	ivImage.startAnimation(fadeInAnim);
        }
		
		// The end callback comes on a later frame, so attaching the listener after startAnimation
		// still catches it; the placeholder is removed from layout only once fully faded.
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				ivPlaceHolder.setVisibility(View.GONE);
			}
		});
	}
}
