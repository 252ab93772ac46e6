package com.alridor.android.whereleb.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * LeftCropImageView: an ImageView that scales its image to the view height
 * and aligns it left/top.
 */
public class LeftCropImageView extends ImageView {


    public LeftCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
		setScaleType(ScaleType.MATRIX);
    }

    public LeftCropImageView(Context context) {
        super(context);
		setScaleType(ScaleType.MATRIX);
    }

    public LeftCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
    }

    /**
     * Scales so the image height fills the new frame's height, e.g. a 150 px drawable in a 300 px
     * view scales by 2.0; the MATRIX scale type keeps that matrix. Any failure, such as no
     * drawable, is ignored and the frame is still applied.
     */
    protected boolean setFrame(int l, int t, int r, int b)
	{
        try {
            Matrix matrix = getImageMatrix();
            float scaleFactor = (float) (b - t)/(float) getDrawable().getIntrinsicHeight();

            matrix.setScale(scaleFactor, scaleFactor);
            setImageMatrix(matrix);
            setScaleType(ScaleType.MATRIX);
        } catch (Exception e) {

        }
        return super.setFrame(l, t, r, b);
    }
}
