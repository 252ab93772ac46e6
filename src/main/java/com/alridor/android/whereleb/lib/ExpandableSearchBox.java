/*
 * Turns a one-line search field into a larger panel with a "find" field, a "near" field and a
 * shared suggestion list, then shrinks it back when the user taps outside or searches.
 * inflateComponent looks up the views, wires the listeners and starts background loads of
 * categories and regions into two filtering adapters. Whichever real field has focus decides which
 * adapter the list shows. search() builds the find text, category ID and region from the picked
 * suggestions or the typed text, and collapseAndSearch animates back and reports them to the
 * ISearchBox listener. isExpanded gates expand(). The host Context is cast to Activity to switch
 * the window's soft input mode.
 */
package com.alridor.android.whereleb.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.data.Category;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.Region;

import java.util.ArrayList;
import java.util.List;

public class ExpandableSearchBox extends LinearLayout
{
	/**
	 * Text shown in the collapsed field. setSearchText and collapseAndSearch store it, and
	 * collapse puts it back once its shrink animation ends.
	 */
	private CharSequence currentSearch = null;
	/**
	 * Created on the thread that builds the view. Background loads and delayed steps post through
	 * it so their view changes run there.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Horizontal scale applied to edtSearch while expanded. Zero means not yet computed; expand
	 * computes it once and both collapse paths scale back from it.
	 */
	private float ratio = 0.0f;
	
	public ExpandableSearchBox(Context context)
	{
		super(context);
		inflateComponent(context);
	}

	public ExpandableSearchBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflateComponent(context);
	}
	
	/**
	 * May stay null. Notifications are skipped until setSearchListener supplies one.
	 */
	private ISearchBox iSearchBox = null;
	
	/**
	 * onSearch gets the find text, the category ID or -1, and a region or null. onExpanded fires
	 * about 400 ms after expand's scale ends. onCollapsing fires when collapse starts shrinking,
	 * and onCollapsed fires scaleSpeed + 150 ms later.
	 */
	public interface ISearchBox
	{
		public void onSearch(String find, int findID, Region near);
		public void onExpanded();
		public void onCollapsing();
		public void onCollapsed();
	}
	
	private TextWatcher findTextWatcher = new TextWatcher()
	{	
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// A picked category survives only while the text still equals its name exactly
			// (compareTo is case-sensitive). Typing "Cafes" after picking "Cafe" drops the pick,
			// so search() falls back to the typed text with ID -1.
			if (selectedFindItem != null)
			{
				if (selectedFindItem.getName().compareTo(s.toString()) != 0)
				{
					selectedFindItem = null;
				}
			}
			// Filter runs asynchronously, so the list updates after the results are published, not
			// within this call.
			findAdapter.getFilter().filter(s);
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	private TextWatcher nearTextWatcher = new TextWatcher()
	{	
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Same rule as the find field: a region pick is dropped once the near text differs
			// from its name, and search() then builds a fresh Region from the text.
			if (selectedNearItem != null)
			{
				if (selectedNearItem.getName().compareTo(s.toString()) != 0)
				{
					selectedNearItem = null;
				}
			}
			nearAdapter.getFilter().filter(s);
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		public void afterTextChanged(Editable s)
		{
		}
	};
	
	private Context context = null;
	
	private OnClickListener findItemClickListener = new OnClickListener()
	{	
		public void onClick(View v)
		{
			// The row's tag is set to its Category in FindAdapter.getView.
			Category item = (Category)v.getTag();
			
			// The pick is stored before setText because setText fires findTextWatcher. The watcher
			// then sees a matching name and keeps the pick instead of clearing it.
			selectedFindItem = item;
			edtRealSearch.setText(item.getName());
			edtRealSearch.selectAll();
		}
	};
	
	private OnClickListener nearItemClickListener = new OnClickListener()
	{	
		public void onClick(View v)
		{
			Region item = (Region)v.getTag();
			
			// Set before setText for the same reason as the find pick, so nearTextWatcher keeps
			// it.
			selectedNearItem = item;
			edtRealNear.setText(item.getName());
			edtRealNear.selectAll();
		}
	};
	
	/**
	 * Collapsed, tappable field. It is hidden while expanded and shown again by both collapse
	 * paths.
	 */
	private EditText edtSearch = null;
	private ImageView ivFind = null;
	private LinearLayout llLabels = null;
	private RelativeLayout rlSearchContainer = null;
	private LinearLayout llTransparent = null;
	
	/**
	 * The fields typed into while expanded. Their text is what search() and collapseAndSearch
	 * read.
	 */
	private EditText edtRealSearch = null;
	private EditText edtRealNear = null;
	/**
	 * One list shared by both fields. The focus listeners swap its adapter.
	 */
	private ListView lstItems = null;
	
	private FindAdapter findAdapter = null;
	private RegionAdapter nearAdapter = null;
	
	/**
	 * Set by expand. collapse clears it only after a delay, while collapseAndSearch clears it at
	 * once.
	 */
	private boolean isExpanded = false;
	
	/**
	 * Durations in milliseconds. setSpeed changes only scaleSpeed, and collapse runs its scale 50
	 * ms shorter.
	 */
	private int scaleSpeed = 200;
	private int visibilitySpeed = 200;
	private int expandSpeed = 150;
	
	/**
	 * Suggestions the user picked. The text watchers clear them and search() prefers them over raw
	 * text.
	 */
	private Category selectedFindItem = null;
	private Region selectedNearItem = null;
	
	/**
	 * View lookups come first because fillFindList's posted step and every listener below use
	 * them. The two fill calls then give the adapters non-null values before any watcher or focus
	 * listener can fire.
	 */
	private void inflateComponent(Context context)
	{
		this.context = context;
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.view_expandablesearchbox, this);
		rlSearchContainer = (RelativeLayout)findViewById(R.id.rlSearchContainer);
		
		edtRealNear = (EditText)findViewById(R.id.edtRealNear);		
		edtSearch = (EditText)findViewById(R.id.edtSearch);
		ivFind = (ImageView)findViewById(R.id.ivFind);
        llLabels = (LinearLayout)findViewById(R.id.llLabels);
        edtRealSearch = (EditText)findViewById(R.id.edtRealSearch);
        lstItems = (ListView)findViewById(R.id.lstSuggestions);
        llTransparent = (LinearLayout)findViewById(R.id.llTransparent);
        
        // Both fills create empty adapters synchronously and replace them later from background
        // threads.
        fillFindList();
    	fillNearList();
    	        	            	
        // Tapping the overlay hides the keyboard and collapses without searching.
        llTransparent.setOnClickListener(new OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtRealSearch.getWindowToken(), 0);
				collapse();
			}
			
		});
        
        edtSearch.setOnClickListener(new OnClickListener()
        {	
        	public void onClick(View v)
        	{
        		if (!isExpanded)
        		{
        			expand();
        		}
        	}
        });
        
        edtRealSearch.setLongClickable(false);
        edtRealNear.setLongClickable(false);
        edtRealSearch.addTextChangedListener(findTextWatcher);
        edtRealNear.addTextChangedListener(nearTextWatcher);
        // The listener returns true for every action, consuming it. Only the keyboard's search
        // action starts a search.
        edtRealSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{	
        	@Override
			public boolean onEditorAction(TextView v, int actionID, KeyEvent event)
			{				
				if (actionID == EditorInfo.IME_ACTION_SEARCH)
				{
					search();
				}
								
				return true;
			}
		});
        
        edtRealNear.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{	
        	@Override
			public boolean onEditorAction(TextView v, int actionID, KeyEvent event)
			{				
				if (actionID == EditorInfo.IME_ACTION_SEARCH)
				{
					search();
				}
								
				return true;
			}
		});
        
        ivFind.setOnClickListener(new OnClickListener()
        {	
        	public void onClick(View v)
        	{
        		search();
        	}
        });
        
        edtRealSearch.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Gaining focus shows the find suggestions in the shared list.
				if (hasFocus)
				{
					lstItems.setAdapter(findAdapter);
					
					// More than six suggestions switches the window to ADJUST_RESIZE so the list
					// shrinks above the keyboard and scrolls; otherwise ADJUST_PAN is used. The
					// mode is compared first so it is set only when it changes, and getContext()
					// must be an Activity or the cast fails.
					if (findAdapter.getCount() > 6)
					{
						if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
						{
							((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						}
					}
					else
					{
						if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
						{
							((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						}
					}
				}
			}
		});
        
        edtRealNear.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Same switch as the find field, driven by the near adapter's filtered count.
					lstItems.setAdapter(nearAdapter);
					
					if (nearAdapter.getCount() > 6)
					{
						if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
						{
							((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						}
					}
					else
					{
						if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
						{
							((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						}
					}
				}
			}
		});
        
        edtRealSearch.setSelectAllOnFocus(true);
        edtRealNear.setSelectAllOnFocus(true);
	}
	
	/**
	 * Detaches only the two text watchers. The click, focus and editor listeners stay attached.
	 */
	public void cleanUP()
	{
		edtRealSearch.removeTextChangedListener(findTextWatcher);
		edtRealNear.removeTextChangedListener(nearTextWatcher);
	}
	
	public void setSpeed(int speed)
	{
		this.scaleSpeed = speed;
	}
	
	/**
	 * find must be non-null because its length is read. With empty find the collapsed field's text
	 * is left untouched and currentSearch takes whatever it already holds.
	 */
	public void setSearchText(String find, int findID, Region near)
	{	
		String name = null;
		
		if (near != null)
		{
			name = near.getName();
		}
		
		// A null region gives setText(null), which empties the near field.
		edtRealNear.setText(name);
		edtRealNear.selectAll();
				
		edtRealSearch.setText(find);
		edtRealSearch.selectAll();
		
		edtSearch.setHint(R.string.search_hint);
		
		if (find.length() > 0)
		{
			if (near != null)
			{
				// For example, find "Pizza" and near "Hamra" show "Pizza Hamra", with the region
				// part colored through an Html font tag.
				String text = find + " <font color=\"#B7CEEC\">" + near.getName() + "</font>";
				edtSearch.setText(Html.fromHtml(text));
			}
			else
			{
				edtSearch.setText(find);
			}
		}
		
		// -1 means no category. Otherwise a Category is rebuilt from the ID and the find text so
		// that search() reports the same ID again.
		if (findID != -1)
		{
			selectedFindItem = new Category(findID, find, find, 1, 0);
		}
		
		currentSearch = edtSearch.getText();
		// Assigned after the setText calls above, whose watcher may have cleared the previous
		// pick, so this region is what stays selected.
		selectedNearItem = near;
	}
	
	public void setSearchListener(ISearchBox value)
	{
		this.iSearchBox = value;
	}
	
	/**
	 * The overlay is shown, then edtSearch scales horizontally about its center while the
	 * container grows to 87 dp. When the scale ends, edtSearch hides, the real fields fade in,
	 * focus and keyboard go to the find field, the list appears 50 ms after the fade, and
	 * onExpanded follows 400 ms later.
	 */
	public void expand()
	{
		if (!isExpanded)
		{
			isExpanded = true;
									
			llTransparent.setVisibility(View.VISIBLE);
			
			int globalHeight = rlSearchContainer.getHeight();						
			int width = edtSearch.getWidth();
			int height = edtSearch.getHeight();
			  
			// The ratio trims 47 dp from each side. At density 2 a 720 px field loses 94 px per
			// side, so ratio = (720 - 188) / 720 ≈ 0.739.
			if (ratio == 0.0f)
			{
				float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 47.0f, getResources().getDisplayMetrics());
				ratio = (float)(width - (2.0f * margin)) / (float)width;
			}
			
			// Only the x axis scales, with the pivot at the field's center. fillAfter keeps the
			// shrunken width until edtSearch is hidden.
			final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, ratio, 1.0f, 1.0f, width  / 2, height / 2);
			scaleAnimation.setDuration(scaleSpeed);
			scaleAnimation.setFillAfter(true);
			scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			
			scaleAnimation.setAnimationListener(new Animation.AnimationListener()
			{	
				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					edtSearch.setVisibility(View.GONE);
										
					// One animation instance is started on three views, and its listener reveals
					// the list after the fade.
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeinfast);
					anim.setDuration(visibilitySpeed);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
			
						}
						
						@Override
						public void onAnimationRepeat(Animation animation)
						{
			
						}
						@Override
						public void onAnimationEnd(Animation animation)
						{							
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									// Runs 50 ms after the fade ends, so the list appears last.
									lstItems.setVisibility(View.VISIBLE);		
								}
							}, 50L);
						}
					});
					ivFind.startAnimation(anim);
					llLabels.startAnimation(anim);
					edtRealNear.startAnimation(anim);
					
					ivFind.setVisibility(View.VISIBLE);
					llLabels.setVisibility(View.VISIBLE);
					
					edtRealSearch.setVisibility(View.VISIBLE);
					edtRealNear.setVisibility(View.VISIBLE);
					
					edtRealSearch.requestFocus();
					
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(edtRealSearch, 0);					
										
					// A background thread sleeps 400 ms, then posts onExpanded back through
					// handler. An interrupted sleep only shortens the wait.
					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								Thread.sleep(400);
							}
							catch (Exception ex)
							{
								;
							}
							handler.post(new Runnable()
							{
								public void run()
								{
									if (iSearchBox != null)
									{
										iSearchBox.onExpanded();
									}
								}
							});
						}
					}).start();
				}
			});
			
			// The collapsed field is blanked before it shrinks, so no icon, hint or text is drawn
			// squeezed.
			edtSearch.setCompoundDrawables(null, null, null, null);
			edtSearch.setHint(null);
			edtSearch.setText("");
					
			float heightExpanded = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 87.0f, getResources().getDisplayMetrics());
			
			Animation expandAnimation = new ExpandAnimation(globalHeight, (int)heightExpanded);
			expandAnimation.setDuration(expandSpeed);
			expandAnimation.setFillAfter(true);
			
			edtSearch.startAnimation(scaleAnimation);
			rlSearchContainer.startAnimation(expandAnimation);
		}				
	}
	
	/**
	 * Drives rlSearchContainer's real layout height, not just its drawing, by rewriting its
	 * LayoutParams every frame.
	 */
	private final class ExpandAnimation extends Animation
	{        
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight)
        {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;            
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            final ViewGroup.LayoutParams lp = rlSearchContainer.getLayoutParams();
            // height = start + delta * t. Growing from 92 to 174 px gives 133 px at t = 0.5.
            lp.height = (int) (mStartHeight + mDeltaHeight * interpolatedTime);
            rlSearchContainer.setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds()
        {
            // Tells the framework that the bounds change during the animation.
            return true;
        }
    }
	
	/**
	 * Closes the panel without searching. Fields lose focus, the overlay hides, and ivFind and
	 * llLabels fade out. When ivFind's fade ends the expanded views hide, and edtSearch scales
	 * from ratio back to 1 while the container shrinks to 46 dp. Typed but unsearched text is not
	 * carried over; the collapsed field goes back to currentSearch.
	 */
	public void collapse()
	{
		edtRealSearch.setBackgroundResource(R.drawable.roundedcornersfilledpressed);
		
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());		
		
		edtRealSearch.setPadding((int)padding, 0, 0, 0);
		edtRealSearch.clearFocus();
		edtRealNear.clearFocus();
		
		llTransparent.setVisibility(View.GONE);
		// The pivot comes from edtRealSearch's size because edtSearch is hidden while expanded.
		int globalHeight = rlSearchContainer.getHeight();
		int width = edtRealSearch.getWidth();
		int height = edtRealSearch.getHeight();
				
		float heightCollapsed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46.0f, getResources().getDisplayMetrics());		
				
		Animation expandAnimation = new ExpandAnimation(globalHeight, (int)heightCollapsed);
		expandAnimation.setInterpolator(new DecelerateInterpolator());
		expandAnimation.setDuration(expandSpeed);
		expandAnimation.setFillAfter(true);
		
		// Left blank during the shrink. Hint, icon and currentSearch return in the scale's end
		// handler.
		edtSearch.setText("");
		
		ScaleAnimation scaleAnimation = new ScaleAnimation(ratio, 1.0f, 1.0f, 1.0f, width  / 2, height / 2);
		scaleAnimation.setDuration(scaleSpeed - 50);
		scaleAnimation.setInterpolator(new DecelerateInterpolator());
		
		scaleAnimation.setFillAfter(true);
		
		scaleAnimation.setAnimationListener(new Animation.AnimationListener()
		{	
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{					
	            Drawable searchIcon = getResources().getDrawable(R.drawable.search);
	            edtSearch.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
	            edtSearch.setHint(R.string.search_hint);
	            edtSearch.setText(currentSearch);
			}
		});
		
		// Only anim carries a listener, so the follow-up steps run once, when ivFind's fade ends.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeoutfast);
		Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.fadeoutfast);
		anim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				ivFind.setVisibility(View.GONE);
				llLabels.setVisibility(View.GONE);
				edtRealSearch.setBackgroundResource(R.drawable.selectoredittext);
				edtRealSearch.setPadding((int)padding, 0, 0, 0);
				edtRealSearch.setVisibility(View.GONE);
				edtRealNear.setVisibility(View.GONE);
				lstItems.setVisibility(View.GONE);
				
				edtSearch.startAnimation(scaleAnimation);
				rlSearchContainer.startAnimation(expandAnimation);
				
				if (iSearchBox != null)
				{
					iSearchBox.onCollapsing();
				}
				
				// isExpanded stays true until this delayed step. Taps on edtSearch during the
				// shrink therefore do not call expand again.
				handler.postDelayed(new Runnable()
				{					
					public void run()
					{
						if (iSearchBox != null)
						{
							iSearchBox.onCollapsed();
						}
						isExpanded = false;
					}
				}, (scaleSpeed + 150));
			}
		});
		
		ivFind.startAnimation(anim);
		llLabels.startAnimation(anim1);
		
		// Made visible at once but still blank, so the scale animation has a view to run on.
		edtSearch.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same shrink as collapse with four differences. isExpanded clears at once. The height target
	 * is half of the current height plus 5 dp. The collapsed text is built from the real fields.
	 * onSearch is posted 100 ms after the scale ends, using the values search() captured.
	 */
	private void collapseAndSearch(final String find, final int findID, final Region region)
	{		
		edtRealSearch.clearFocus();
		edtRealNear.clearFocus();
		isExpanded = false;
		
		llTransparent.setVisibility(View.GONE);

		int globalHeight = rlSearchContainer.getHeight();
		
		int gap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, getResources().getDisplayMetrics());		
		
		int width = edtRealSearch.getWidth();
		int height = edtRealSearch.getHeight();
		
		// At density 2, an expanded height of 174 px gives (174 + 10) / 2 = 92 px.
		Animation expandAnimation = new ExpandAnimation(globalHeight, (globalHeight + gap) / 2);
		expandAnimation.setDuration(expandSpeed);
		expandAnimation.setInterpolator(new DecelerateInterpolator());
		expandAnimation.setFillAfter(true);
		
		edtSearch.setText("");
		
		final ScaleAnimation scaleAnimation = new ScaleAnimation(ratio, 1.0f, 1.0f, 1.0f, width  / 2, height / 2);
		scaleAnimation.setDuration(scaleSpeed);
		scaleAnimation.setInterpolator(new DecelerateInterpolator());
		
		scaleAnimation.setFillAfter(true);
		
		scaleAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{					
	            Drawable searchIcon = getResources().getDrawable(R.drawable.search);
	            edtSearch.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
	            // Both fields are trimmed. The near part appears only when both are non-empty, and
	            // an empty find leaves the collapsed field blank with just the hint.
	            String s = edtRealSearch.getText().toString().trim();
	    		String n = edtRealNear.getText().toString().trim();
	    		edtSearch.setHint(R.string.search_hint);
	    		if (s.length() > 0)
				{
					if (n.length() > 0)
					{
						s = s + " <font color=\"#B7CEEC\">" + n + "</font>";
						edtSearch.setText(Html.fromHtml(s));
					}	
					else
					{
						edtSearch.setText(s);
					}
				}
				else
				{
					edtSearch.setText("");
				}
	    		
	    		// Stored so that a later plain collapse restores this text.
	    		currentSearch = edtSearch.getText();
	    		
	    		if (iSearchBox != null)
	    		{
					// Posted on this view, so it runs on the UI thread. The listener is not
					// checked for null again inside run.
					postDelayed(new Runnable()
					{						
						public void run()
						{
							iSearchBox.onSearch(find, findID, region);	
						}
					}, 100L);
				}
			}
		});
		
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fadeoutfast);
		Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.fadeoutfast);
		anim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{

			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{				
				ivFind.setVisibility(View.GONE);
				llLabels.setVisibility(View.GONE);
				
				edtRealSearch.setVisibility(View.GONE);
				edtRealNear.setVisibility(View.GONE);
				lstItems.setVisibility(View.GONE);
				
				edtSearch.startAnimation(scaleAnimation);
				rlSearchContainer.startAnimation(expandAnimation);
			}
		});
		
		ivFind.startAnimation(anim);
		llLabels.startAnimation(anim1);
		edtSearch.setVisibility(View.VISIBLE);
	}
	
	public boolean isExpanded()
	{
		return isExpanded;
	}
	
	/**
	 * Does nothing without a listener or with empty find text. A picked category supplies its name
	 * and ID; otherwise the raw find text is used with ID -1. The region comes from a pick, or
	 * from the untrimmed near text with 0 when that text has any non-space character. For example,
	 * typed "sushi" with "Hamra" picked reports ("sushi", -1, the Hamra region).
	 */
	private void search()
	{
		if (iSearchBox != null)
		{
			String f = null;
			int fID = -1;
			Region r = null;
			
			r = selectedNearItem;
			
			if (selectedFindItem != null)
			{
				f = selectedFindItem.getName();
				fID = selectedFindItem.getItemID();
			}
			else
			{
				f = edtRealSearch.getText().toString();
			}
			
			if (r == null)
			{
				if (edtRealNear.getText().toString().trim().length() > 0)
				{
					r = new Region(edtRealNear.getText().toString(), 0);
				}
			}
			
			final String find = f;
			final int findID = fID;
			final Region region = r;
			
			if (find.length() > 0)
    		{
    			// The keyboard is hidden first, and collapseAndSearch runs 100 ms later.
    			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(edtRealSearch.getWindowToken(), 0);
	        	
	        	postDelayed(new Runnable()
				{					
					public void run()
					{
						collapseAndSearch(find, findID, region);
					}
				}, 100L);
    		}
		}
	}
	
	/**
	 * Displays filteredList, not the list given to the superclass. It therefore shows nothing
	 * until the first filter run publishes results, and itemList keeps the full set to filter
	 * from.
	 */
	private class FindAdapter extends ArrayAdapter<Category>
	{
		private LayoutInflater inflater = null;
		
		private int resource = -1;
		private Filter filter = null;
		
		private List<Category> itemList = null;
		private List<Category> filteredList = null;
				
	    public FindAdapter(Context context, int resource, int textViewResourceId, List<Category> objects)
	    {
	        super(context, resource, textViewResourceId, objects);
	        
	        this.resource = resource;
	        
	        // drop a leading category with ID 0
	        if (objects.size() > 0)
	        {
	        	// Only index 0 is checked. The removal changes the caller's list itself.
	        	Category cat = objects.get(0);
	        	
	        	if (cat.getItemID() == 0)
	        	{
	        		objects.remove(0);
	        	}
	        }
	        
	        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        itemList = objects;
	        filteredList = new ArrayList<Category>();
	        filter = new CustomFilter();
	    }

	    /**
	     * performFiltering runs on the Filter's worker thread. It therefore posts the soft-input
	     * change to the app handler, while publishResults runs on the UI thread.
	     */
	    private class CustomFilter extends Filter
	    {
			@Override
			 protected FilterResults performFiltering(CharSequence constraint)
			 {
				FilterResults results = new FilterResults();
				
				// An empty or null constraint copies every item. Otherwise only items whose match
				// accepts the text are kept.
				if (constraint == null || constraint.length() == 0)
				{
					ArrayList<Category> list = new ArrayList<Category>(itemList);
					results.values = list;
					results.count = list.size();
				}
				else
				{
					ArrayList<Category> newValues = new ArrayList<Category>();

					for (int i = 0; i < itemList.size(); i ++)
					{
						Category item = itemList.get(i);
						
						if (item.match(constraint.toString()))
						{
							newValues.add(item);
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}
				
				// Uses the same six-item threshold as the focus listeners, so the window mode
				// tracks the current suggestion count.
				if (results.count > 6)
		    	{
					Configuration.getAppHandler().post(new Runnable()
					{						
						@Override
						public void run()
						{
							if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
				    		{
				    			((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				    		}							
						}
					});		    	
		    	}
		    	else
		    	{
		    		Configuration.getAppHandler().post(new Runnable()
					{						
						@Override
						public void run()
						{
							if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
				    		{
				    			((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				    		}						
						}
					});		  
		    	}
				
				return results;
			 }

			 @Override
			 protected void publishResults(CharSequence constraint, FilterResults results)
			 {
				 // Replaces the list reference with the result list, then redraws.
				 filteredList = (List<Category>) results.values;
				 
				 notifyDataSetChanged();
			 }
			
			
	    }
	    
	    @Override
	    public int getCount()
	    {
	    	return filteredList.size();
	    }
	    
	    @Override
	    public Category getItem(int position)
	    {
	    	return filteredList.get(position);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	// A recycled row is assumed to be a LinearLayout. A new row wraps the inflated item
	    	// layout in a fresh LinearLayout.
	    	LinearLayout view = (LinearLayout)convertView;
	        
	    	Category item = getItem(position);
	    	
	        if (view == null)
	        {
	            view = new LinearLayout(getContext());
	            inflater.inflate(resource, view, true);
	        }
	        
	        LinearLayout llItem = (LinearLayout)view.findViewById(R.id.llAutoCompleteItem);	     
	        llItem.setClickable(true);
			llItem.setBackgroundResource(R.drawable.selectoritemview);
			// Clicks on the inner row reach findItemClickListener, which reads the Category back
			// from the tag.
			llItem.setOnClickListener(findItemClickListener);
			llItem.setTag(item);
			
	        if (item != null)
	        {	        		        	        	
		        TextView txtItemName = (TextView)view.findViewById(R.id.txtItemName);				
		        txtItemName.setTextColor(getResources().getColor(R.drawable.gray_color));
		        txtItemName.setText(item.getName());
	    	}
	       
	        return view;
	    }
	    
	    
	    @Override
	    public Filter getFilter()
	    {
	       return filter;
	    }	    
	}
	
	/**
	 * Holds back a region whose name is exactly "Current Location". It is removed from itemList
	 * here and is shown only after insertCurrentLocation. If several regions share that name, the
	 * last one is kept. Unlike FindAdapter, filteredList starts filled with the other regions.
	 */
	private class RegionAdapter extends ArrayAdapter<Region>
	{
		private LayoutInflater inflater = null;
		
		private int resource = -1;
		private Filter filter = null;
		
		private List<Region> itemList = null;
		private List<Region> filteredList = null;
		
		private Region currentLocation = null;
		
	    public RegionAdapter(Context context, int resource, int textViewResourceId, List<Region> objects)
	    {
	        super(context, resource, textViewResourceId, objects);
	        
	        this.resource = resource;
	        
	        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        itemList = objects;
	        
	        filteredList = new ArrayList<Region>();
	        for (Region region: itemList)
	        {
	        	if (region.getName().compareTo("Current Location") == 0)
	        	{
	        		currentLocation = region;
	        	}
	        	else
	        	{	        	
	        		filteredList.add(region);
	        	}
	        }
	        
	        if (currentLocation != null)
	        {
	        	itemList.remove(currentLocation);
	        }
	        
	        filter = new CustomFilter();
	    }

	    public void removeCurrentLocation()
	    {
	    	// Removed from both lists so that neither the shown rows nor later filter runs include
	    	// it.
	    	itemList.remove(currentLocation);
	    	filteredList.remove(currentLocation);
	    	notifyDataSetChanged();
	    }
	    
	    /**
	     * Puts the kept "Current Location" back first, once, when the regions had one.
	     */
	    public void insertCurrentLocation()
	    {
	    	// The contains check on itemList stops a second insert. The region goes into
	    	// filteredList whether or not the current filter text would match it.
	    	if (currentLocation != null && !itemList.contains(currentLocation))
	    	{
	    		itemList.add(0, currentLocation);
	    		filteredList.add(0, currentLocation);
	    		notifyDataSetChanged();
	    	}
	    }
	    
	    /**
	     * Same filtering and window-mode switch as the find adapter's filter.
	     */
	    private class CustomFilter extends Filter
	    {
			@Override
			 protected FilterResults performFiltering(CharSequence constraint)
			 {
				FilterResults results = new FilterResults();
				
				if (constraint == null || constraint.length() == 0)
				{
					ArrayList<Region> list = new ArrayList<Region>(itemList);
					results.values = list;
					results.count = list.size();
				}
				else
				{
					ArrayList<Region> newValues = new ArrayList<Region>();

					for (int i = 0; i < itemList.size(); i ++)
					{
						Region item = itemList.get(i);
						
						if (item.match(constraint.toString()))
						{
							newValues.add(item);
						}
					}

					results.values = newValues;
					results.count = newValues.size();
				}
				
				if (results.count > 6)
		    	{
					Configuration.getAppHandler().post(new Runnable()
					{						
						@Override
						public void run()
						{
							if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
				    		{
				    			((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				    		}
						}
					});		    	
		    	}
		    	else
		    	{
		    		Configuration.getAppHandler().post(new Runnable()
					{						
						@Override
						public void run()
						{
							if (((Activity)getContext()).getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
				    		{
				    			((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				    		}
						}
					});		  
		    	}
				
				return results;
			 }

			 @Override
			 protected void publishResults(CharSequence constraint, FilterResults results)
			 {
				 filteredList = (List<Region>) results.values;
				 
				 notifyDataSetChanged();
			 }
			
			
	    }
	    
	    @Override
	    public int getCount()
	    {
	    	return filteredList.size();
	    }
	    
	    @Override
	    public Region getItem(int position)
	    {
	    	return filteredList.get(position);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	LinearLayout view = (LinearLayout)convertView;
	        
	    	Region item = getItem(position);
	    	
	        if (view == null)
	        {
	            view = new LinearLayout(getContext());
	            inflater.inflate(resource, view, true);
	        }
	        
	        LinearLayout llItem = (LinearLayout)view.findViewById(R.id.llAutoCompleteItem);	        
	        llItem.setClickable(true);
			llItem.setBackgroundResource(R.drawable.selectoritemview);
			llItem.setOnClickListener(nearItemClickListener);
			llItem.setTag(item);
			
	        if (item != null)
	        {	        		        	        	
		        TextView txtItemName = (TextView)view.findViewById(R.id.txtItemName);
		        		        
		        // Regions with a negative ID are drawn with the blue_color resource and the rest
		        // with gray_color.
		        if (item.getItemID() < 0)
		        {
		        	txtItemName.setTextColor(getResources().getColor(R.drawable.blue_color));
		        }
		        else
		        {
		        	txtItemName.setTextColor(getResources().getColor(R.drawable.gray_color));
		        }
		        
		        txtItemName.setText(item.getName());
	    	}
	       
	        return view;
	    }
	    
	    @Override
	    public Filter getFilter()
	    {
	       return filter;
	    }	    
	}
	
	/**
	 * Creates an empty adapter now, then loads categories on a background thread. The loaded list
	 * is posted back as a new adapter set on the shared list. A null result keeps the empty
	 * adapter, and the watchers read the findAdapter field on each change, so they use the
	 * replacement.
	 */
	private void fillFindList()
    {
		ArrayList<Category> list = new ArrayList<Category>();
		
		findAdapter = new FindAdapter(context, R.layout.view_autocompleteitem, -1, list);
    	
    	new Thread(new Runnable()
		{        		
			public void run()
			{        			
				final ArrayList<Category> list = DataAccess.getInstance().getCategories();
				
				if (list != null)
				{
					handler.post(new Runnable()
					{						
						public void run()
						{
							findAdapter = new FindAdapter(context, R.layout.view_autocompleteitem, -1, list);
							lstItems.setAdapter(findAdapter);
						}
					});        					
				}
			}    			
		}).start();
    }
	
	/**
	 * Posted through handler, so it may be called from any thread. It acts on whichever
	 * nearAdapter exists when the post runs.
	 */
	public void removeCurrentLocation()
	{
		handler.post(new Runnable()
		{					
			public void run()
			{
				nearAdapter.removeCurrentLocation();
			}
		});
	}
	
	/**
	 * Before the regions load, the current adapter holds no "Current Location" and this has no
	 * effect. The adapter built after loading starts with it held back again.
	 */
	public void insertCurrentLocation()
	{
		handler.post(new Runnable()
		{					
			public void run()
			{
				nearAdapter.insertCurrentLocation();
			}
		});
	}
	
	/**
	 * Loads regions like fillFindList but does not touch the shared list. The new adapter reaches
	 * the list only when the near field next gains focus.
	 */
	private void fillNearList()
    {
		ArrayList<Region> list = new ArrayList<Region>();
		
		nearAdapter = new RegionAdapter(context, R.layout.view_autocompleteitem, -1, list);
    	
    	new Thread(new Runnable()
		{        		
			public void run()
			{        			
				final ArrayList<Region> list = DataAccess.getInstance().getRegions();
				
				if (list != null)
				{
					handler.post(new Runnable()
					{						
						public void run()
						{							
							nearAdapter = new RegionAdapter(context, R.layout.view_autocompleteitem, -1, list);
						}
					});        					
				}
			}    			
		}).start();
    }
}
