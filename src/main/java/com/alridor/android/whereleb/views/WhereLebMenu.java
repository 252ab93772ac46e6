/*
 * A Gallery that draws each child through a 3D camera, pushing it back along the z axis in
 * proportion to its horizontal distance from the menu's center, so off-center items look farther
 * away. onSizeChanged records the center X, which getChildStaticTransformation and isCenterView
 * compare against each child's center. The inner adapter reports Integer.MAX_VALUE items and wraps
 * every position modulo the eight drawable and string pairs, so scrolling cycles through the same
 * entries.
 */
package com.alridor.android.whereleb.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.R;

public class WhereLebMenu extends Gallery {

	 /**
	  * One camera is shared by all children, so save and restore around each use keep one child's
	  * translation from carrying into the next.
	  */
	 private Camera camera = new Camera(); 
	 /**
	  * Zero until onSizeChanged runs, so any transform before that measures distance from the left
	  * edge.
	  */
	 private float menuCenterPointX;
	 private Context context;
	
	 
	 public WhereLebMenu(Context context) {
		super(context, null);
		this.context = context;
		// Without this, Gallery would not call getChildStaticTransformation for its children.
		this.setStaticTransformationsEnabled(true);
	 }
	 
	 public WhereLebMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setStaticTransformationsEnabled(true);
	 }
	 
	 public WhereLebMenu(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
		 this.context = context;
		 this.setStaticTransformationsEnabled(true);
	 }
	 
	protected boolean getChildStaticTransformation(View child, Transformation t){
		 try {

			 // Uses the child's position in parent coordinates, the same space as
			 // menuCenterPointX.
			 float childCenter = child.getLeft() + child.getWidth() / 2;
			 int childHeight = child.getHeight();
			 int childWidth = child.getWidth();
			 float depth = 0.0f;
			 t.clear();
			 t.setTransformationType(Transformation.TYPE_MATRIX);

			 //Save camera state
			 camera.save();

			 Matrix imageMatrix = t.getMatrix();
        
			 camera.translate(0.0f, 0.0f, 0.0f);
			 
			 // Calculate the distance from the center X point
			 if (menuCenterPointX != childCenter)
			 {
				 // Takes the absolute distance and doubles it; with center 240, a child centered
				 // at 100 or 380 both get depth 280.
				 depth = menuCenterPointX - childCenter;
				 if (depth < 0)
					 depth -= (depth * 2);
				 depth *= 2;
			 }

			 // Push the child back along the z axis by its distance from the center
			 camera.translate(0.0f, 0.0f, depth);
			 camera.getMatrix(imageMatrix);
			 // The pre and post translations make the perspective act around the child's middle
			 // rather than its top-left corner.
			 imageMatrix.preTranslate(-(childWidth / 2), -(childHeight / 2));
			 imageMatrix.postTranslate(childWidth / 2, childHeight / 2);

			 camera.restore();
		 }
		 catch (Exception e)
		 {}
		 // Returning true tells Gallery to apply the transformation to this child.
		 return true;
	 }
       
	 /**
	  * Example: width 480 with padding 20 on each side gives (440 / 2) + 20 = 240.
	  */
	 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		 // Keep track of the center point, so we can determine the center image
		 menuCenterPointX = ((this.getWidth() - getPaddingLeft() - getPaddingRight()) / 2) + getPaddingLeft();

		 super.onSizeChanged(w, h, oldw, oldh);
	 }   	   
	   
	public boolean isCenterView(View v)
	{
		float childCenter = v.getLeft() + v.getWidth() / 2;
		// Exact float equality, so only a child whose center falls precisely on the recorded point
		// counts.
		if (menuCenterPointX == childCenter)
			return true;
		else
			return false;
	}
	
	/**
	 * Uses the context stored by the constructor.
	 */
	public void setTextImageAdapter() {
		TextImageAdapter textImageAdapter = new TextImageAdapter(context);
		this.setAdapter(textImageAdapter);
	}
	
   public class TextImageAdapter extends BaseAdapter {
       private Context mContext;

       private Integer[] mImageIds = {
           R.drawable.selectornearmemenu,
           R.drawable.selectorgooutmenu,
           R.drawable.selectormoviesmenu,
           R.drawable.selectortvguidemenu,
           R.drawable.selectorgasmenu,
           R.drawable.selectoreventsmenu,
           R.drawable.selectornewsmenu,
           R.drawable.selectormyplacesmenu
       };
       
       private Integer[] nImageTextIds = {
    		   R.string.nearme,       		   
    		   R.string.goout,    
    		   R.string.movies,    		   
    		   R.string.tvguide,    		   
    		   R.string.gasprices,    		   
    		   R.string.events,    		   
    		   R.string.news,    		   
    		   R.string.myplaces
       };
       
       public TextImageAdapter(Context c) {
           mContext = c;           
       }

       public int getCount() {
           // The huge count lets the gallery scroll almost without end, while getView maps each
           // position back into the arrays.
           return Integer.MAX_VALUE;
       }

       public Object getItem(int position) {
           if (position >= mImageIds.length)
           {
        	   // Example: position 10 becomes 10 % 8 = 2, the movies entry.
        	   position = position % mImageIds.length;
           }

           return position;
       }

       /**
        * Returns the label's string resource id as the item id.
        */
       public long getItemId(int position) {
           int pos;
    	   if (position >= mImageIds.length)
           {
        	   pos = position % mImageIds.length;
        	   return nImageTextIds[pos];
           }
    	   
    	   return nImageTextIds[position];
       }
       
       public View getView(int position, View convertView, ViewGroup parent) {
           TextImageView v;

           if (convertView == null) {
               v = new TextImageView(mContext);

           } else {
               // The cast assumes any recycled view is a TextImageView created by this adapter.
               v = (TextImageView)convertView;
           }
           
           ImageView imgImage = v.GetImage();

           if (position >= mImageIds.length)
           {
        	   position = position % mImageIds.length;
           }
           
           TextView text = v.GetTextView();
           // The same wrapped index selects both label and image, so the two arrays must stay in
           // the same order and length.
           int nTextId = nImageTextIds[position];
           if (text != null)
        	   text.setText(nTextId);

           if (imgImage != null)
        	   imgImage.setImageResource(mImageIds[position]);
           
           return v;
       }       
   }
	
}
