/*
 * Shows the full details of one place, handed in as a Parcelable "business" extra. onCreate and
 * onNewIntent reset the screen, swap in the matching event-venue entry, start the logo fetch and
 * call populateView. populateView fills what the list item already holds, then
 * populatePlaceDetails fetches the server details on a background thread and posts every UI change
 * through the inherited handler. The shared fields (bView, the no* flags, pageNumber,
 * isBookmarked, isOwned) carry state between these passes. Actions that need a login open Login
 * for a result, and onActivityResult resumes them by request code.
 */
package com.alridor.android.whereleb.detailsviews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alridor.android.whereleb.Activity_UserProfile;
import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.Login;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.ImageCacheProvider;
import com.alridor.android.whereleb.data.PlaceUploadedImage;
import com.alridor.android.whereleb.data.ThreadManager;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.ClickableBarView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.FadeImageView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.PlaceView;
import com.alridor.android.whereleb.views.ReviewView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class PlaceDetails extends WhereLebFBActivity {

  /**
   * Assigned by setGoToBranchListener during initialize; populateBranches attaches it to each
   * branch bar, so initialize has to run before any branch bar is built.
   */
  private View.OnClickListener branchClickListener;
  /**
   * Assigned by setGoToEventListener during initialize and attached to every event row by
   * populateEvents; it stays null until initialize has run.
   */
  private View.OnClickListener eventClickListener;
  /**
   * The place currently on screen; onNewIntent replaces it. Background runnables read this field
   * when they run, not when they are queued, so they act on whichever place is current at that
   * moment.
   */
  PlaceView bView = null;
  /**
   * Bottom margin in pixels for the scroll view while the status bar is hidden: 2dp converted for
   * the screen density in initialize.
   */
  private int defaultBottomMargin = 0;
  /**
   * The scroll view's bottom margin as declared in the layout. displayStatusBar restores it so the
   * visible status bar does not cover the content.
   */
  private int statusBarHeight = 0;
  /**
   * Set when the list data had no address, so populatePlaceDetails re-shows the address rows if
   * the full details supply one.
   */
  private boolean noAddress = false;
  /**
   * True when setBusinessLogo did not start a fetch from the list data; populatePlaceDetails then
   * tries again with the merged details.
   */
  private boolean noLogo = false;
  /**
   * Set when the list data lacked coordinates, so populatePlaceDetails can attach the map listener
   * once a latitude arrives.
   */
  private boolean noMap = false;
  /**
   * Once true, populateReviews adds no "more reviews" button; onNewIntent resets it for a new
   * place.
   */
  private boolean noMoreReviews = false;
  /**
   * Last review page requested. The first load uses page 1, and each "more" click pre-increments
   * it before the request.
   */
  private int pageNumber = 1;
  private TextView txtDescription = null;
  /**
   * Mirrors the bookmark icon and decides whether a bookmark click adds or removes. It is
   * recomputed from the user's bookmarks after each details load.
   */
  private boolean isBookmarked = false;
  /**
   * Set by checkOwnerShipStatus when the logged-in user owns this place; it picks the unclaim
   * wording and branch in the claim dialog.
   */
  private boolean isOwned = false;
  /**
   * The "ref" extra passed to getPlaceDetails on every page request; branch navigation sets it to
   * "branch".
   */
  private String referral = null;
  /**
   * File the camera is told to write to. onActivityResult falls back to it when the result carries
   * no Uri, and saveInstanceState keeps it across recreation.
   */
  private String currentTakenPicturePath = null;
  /**
   * Review rows carry their ReviewView as the tag. A logged-in user gets Activity_UserProfile,
   * with aboutme=1 for their own review, or aboutme=0 plus the reviewer's userid otherwise. Anyone
   * else is sent to Login with request code 107.
   */
  private View.OnClickListener reviewClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ReviewView rView = (ReviewView) v.getTag();
      // A subscriber ID of -1 marks a reviewer with no profile; populateReviews leaves such rows
      // unclickable, so this guard only repeats that rule.
      if(rView.getReviewer() != null && rView.getReviewer().getSubscriberID() != -1) {
        AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
        if(profile != null && profile.getSubscriberID() != -1) { //open the reviewer profile
          Intent i = new Intent(getApplicationContext(), Activity_UserProfile.class);
          Bundle b = new Bundle();
          if(profile.getSubscriberID() == rView.getReviewer().getSubscriberID())
            b.putInt("aboutme", 1);
          else {
            b.putInt("aboutme", 0);
            b.putInt("userid", rView.getReviewer().getSubscriberID());
          } //end else
          i.putExtras(b);
          startActivity(i);
        } //end if
        else { //not logged in
          Intent i =  new Intent(PlaceDetails.this, Login.class);
          Bundle extras = new Bundle();
          extras.putString("onsuccess", "openprofile");
          i.putExtras(extras);
          startActivityForResult(i, 107);
        } //end else
      } //end if
    } //end method
  };

  /**
   * Dispatches on the request code that started the child activity: review, login, image,
   * bookmark, claim, add photo, check-in and event results each resume or refresh their part of
   * the screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == 100) {
      if(resultCode == RESULT_OK) {
        // WriteReview reports success through a boolean "result" extra; with RESULT_OK the intent
        // and its extras are expected to be present.
        boolean ret =  data.getExtras().getBoolean("result");
        if(ret) { //place has been reviewed. reload the page
          // Clears the rating and count first, so stale values are not shown while the reload
          // fetches the updated review totals.
          resetUIState();
          if(bView != null)
            populatePlaceDetails(bView);
        } //end if
      } //end if
    } //end if
    else if(requestCode == 101) {
      if(resultCode == RESULT_OK) {
        boolean ret =  data.getExtras().getBoolean("result");
        // After a login, starting this activity's own intent again loads the same place with the
        // new session.
        if(ret) //restart the page after login
          startActivity(this.getIntent());
      } //end if
    } //end if
    else if(requestCode == 102) { //upload image/picture
      if (resultCode == RESULT_OK) {
        Uri selectedImage = null;
        try {
          String currentPath = null;
          // A gallery pick returns the chosen image as the data Uri. A camera capture with
          // EXTRA_OUTPUT may return no Uri, and in that case the saved file path is uploaded
          // instead.
          if(data != null)
            selectedImage = data.getData();
          if(selectedImage == null)
            currentPath = currentTakenPicturePath;
          this.uploadImage(selectedImage, currentPath);
        } //end try
        catch(Exception ec) {

        } //end catch
      } //end if
      // Cleared on every outcome, including cancel, so a later gallery pick with a null Uri cannot
      // reuse an old camera path.
      currentTakenPicturePath = null;
    } //end if
    else if(requestCode == 103) { //bookmark a place
      if(resultCode == RESULT_OK) {
        // Repeats the bookmark click handler after a login: the progress text and the add/remove
        // choice both follow isBookmarked.
        String message = this.getResources().getString(R.string.msg_bookmark_progress);
        if(isBookmarked)
          message = this.getResources().getString(R.string.msg_unbookmark_progress);
        ProgressDialog pDialog = this.displayProgress(message);
        this.removeStatusBar();
        if (isBookmarked)
          removeFromBookmarks(pDialog);
        else
          addToBookmarks(pDialog);
      } //end if
    } //end if
    else if(requestCode == 104) { //claim a business
      if(resultCode == RESULT_OK) { //claim business
        // Ownership status 0 means unclaimed, so a confirmation dialog is shown. Any other status
        // only refreshes the claim row through checkOwnerShipStatus.
        if(bView.getOwnershipStatus() == 0) { //only unclaimed business
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setIcon(R.drawable.iconsmall);
          builder.setTitle(R.string.app_name);
          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                  // isOwned is read when the button is pressed, not when the dialog was built.
                  if(isOwned) //will be unclaimed
                    unClaimBusiness();
                  else
                    claimBusiness();
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  //No button clicked
                  break;
              } //end switch
            } //end on click
          };

          // Both branches build the same yes/no dialog; only the message differs, chosen by
          // isOwned.
          if(isOwned)
            builder.setMessage(this.getResources().getString(R.string.msg_unclaim))
                    .setPositiveButton(this.getResources().getString(R.string.generic_yes), dialogClickListener)
                    .setNegativeButton(this.getResources().getString(R.string.generic_no), dialogClickListener).show();
          else
            builder.setMessage(this.getResources().getString(R.string.msg_representative))
                    .setPositiveButton(this.getResources().getString(R.string.generic_yes), dialogClickListener)
                    .setNegativeButton(this.getResources().getString(R.string.generic_no), dialogClickListener).show();
        } //end if
        else //check business owner status
          checkOwnerShipStatus();
      } //end if
    } //end if
    else if(requestCode == 105) { //add photo
      if(resultCode == RESULT_OK)
        displayAddPhotoDialog();
    } //end if
    else if(requestCode == 106) { //checkin
      if(resultCode == RESULT_OK)
        onCheckInClick();
    } //end if
    else if(requestCode == 110) { //events
      if(resultCode == RESULT_OK) {
        //refresh events
        LinearLayout llPlaceEvents =  (LinearLayout) findViewById(R.id.llPlaceEvents);
        // EventDetails returned OK, so the event rows are rebuilt from bView's events. The rows
        // are cleared first because populateEvents only appends.
        llPlaceEvents.removeAllViews();
        populateEvents(bView, llPlaceEvents);
      } //end if
    } //end if
  } //end method

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // initialize runs before the extras are read because it wires the click listeners, hides the
    // optional sections and records the margins that populateView depends on.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detailsplace);
    initialize();
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if(extras != null) {
      bView = extras.getParcelable("business"); //get the clicked on business item
      if(bView != null) {
        referral = extras.getString("ref");
        // Replaces the incoming place with the event-venue list entry that has the same item ID,
        // if any, so its events list is available to populateView.
        bView = checkBusiness(bView);
        TextView txtEvents = (TextView) findViewById(R.id.txtEvents);
        // Appends the place to the layout's events heading, e.g. heading "Events" and title "Cafe"
        // give "Events in Cafe".
        txtEvents.setText(txtEvents.getText() + " in " + bView.getTitle());
        // noLogo becomes true when the list data had no usable logo URL, which makes
        // populatePlaceDetails retry after merging the details.
        noLogo = !setBusinessLogo();
        populateView(bView);
      } //end if
    } //end if
  } //end method

  @Override
  public void finish() {
    // The caller receives the possibly updated place, e.g. its new rating after a review, as the
    // "business" result extra.
    if(bView != null) { //user may have left a review. So pass the bView object back
      Intent data = new Intent();
      Bundle b = new Bundle();
      b.putParcelable("business", bView);
      data.putExtras(b);
      setResult(RESULT_OK, data);
    } //end if
    else
      setResult(RESULT_CANCELED, null);
    super.finish();
  } //end mehtod

  @Override
  protected void saveInstanceState(Bundle outState) {
    // The camera may outlive this instance, so its file path is kept for the result.
    outState.putString("takenpicturepath", currentTakenPicturePath);
  } //end method

  @Override
  protected void restoreInstanceState(Bundle savedInstanceState) {
    // Restores the camera target path so the image can still be uploaded when the capture result
    // reaches a recreated instance.
    currentTakenPicturePath = savedInstanceState.getString("takenpicturepath");
  } //end method

  @Override
  public void onNewIntent(Intent intent) {
    // Paging restarts for the new place: the first review page is 1 and the "more" button may
    // appear again.
    noMoreReviews = false;
    pageNumber = 1;
    //reset the screen view
    this.findViewById(R.id.generalSep).setVisibility(View.GONE);
    findViewById(R.id.trPhone1).setVisibility(View.GONE);
    findViewById(R.id.trPhone2).setVisibility(View.GONE);
    findViewById(R.id.trPhone3).setVisibility(View.GONE);
    findViewById(R.id.trFax).setVisibility(View.GONE);
    TextView txtReviews = (TextView) findViewById(R.id.txtReviews);
    LinearLayout llPlaceReviews =  (LinearLayout) findViewById(R.id.llPlaceReviews);
    txtReviews.setVisibility(View.GONE);
    llPlaceReviews.setVisibility(View.GONE);
    findViewById(R.id.rlGallery).setVisibility(View.GONE);
    LinearLayout llBranches =  (LinearLayout) findViewById(R.id.llBranches);
    TextView txtBranches = (TextView) findViewById(R.id.txtBranches);
    llBranches.setVisibility(View.GONE);
    txtBranches.setVisibility(View.GONE);
    TextView txtEvents = (TextView) findViewById(R.id.txtEvents);
    LinearLayout llPlaceEvents =  (LinearLayout) findViewById(R.id.llPlaceEvents);
    txtEvents.setVisibility(View.GONE);
    llPlaceEvents.setVisibility(View.GONE);
    // Event rows are removed here because populateEvents appends. Review and branch containers are
    // emptied by populatePlaceDetails just before it refills them.
    llPlaceEvents.removeAllViews();
    removeStatusBar();
    Bundle extras = intent.getExtras();
    if(extras != null) {
      bView = extras.getParcelable("business"); //get the clicked on business item
      bView = checkBusiness(bView);
      if(bView != null) {
        // Built from the string resource rather than the current heading, so repeated intents do
        // not stack " in ..." suffixes.
        txtEvents.setText(getString(R.string.events) + " in " + bView.getTitle());
        noLogo = !setBusinessLogo();
        referral = extras.getString("ref");
        populateView(bView);
      } //end if
    } //end if
  } //end method

  /**
   * Downscales the chosen image to fit 600 by 800 and uploads it for this place on a plain thread.
   * It then dismisses the progress dialog and reloads the details so the gallery shows the new
   * image.
   */
  private void uploadImage(final Uri selectedImage, final String imagePath) {
    ProgressDialog pDialog = this.displayProgress(this.getResources().getString(R.string.msg_upload_image_progress));
    removeStatusBar();
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Exactly one of selectedImage and imagePath is set by onActivityResult; downScaleImage
        // returns the path of the scaled file, which is then uploaded.
        String path = DataAccess.getInstance().downScaleImage(selectedImage, imagePath, 600, 800);
        DataAccess.getInstance().uploadImage(path, bView.getItemID());
        handler.post(new Runnable() {
          @Override
          public void run() {
            pDialog.dismiss();
            populatePlaceDetails(bView);
          } //end method
        });
      } //end method
    }).start(); //end thread
  } //end method

  /**
   * Linear search of the event-venue list by item ID. For example, a place with ID 12 that is also
   * venue 12 is replaced by the venue object. Any exception, including a failed cast of the list,
   * returns the passed-in place.
   */
  private PlaceView checkBusiness(PlaceView pView) {//returns the matching place from the event venues list, if any
    PlaceView place = pView;
    DataList eventsVenues = DataAccess.getInstance().getEventsVenues(false);
    try {
      ArrayList<PlaceView> l = (ArrayList<PlaceView>)eventsVenues.getList();
      if(l != null && l.size() > 0) {
        for(int i = 0; i < l.size(); i ++) {
          PlaceView placeView = l.get(i);
          if(placeView.getItemID() == pView.getItemID()) {
            place = placeView;
            break;
          } //end if
        } //end for
      } //end if
    } //end try
    catch(Exception ec) {

    } //end catch
    return place;
  } //end method

  /**
   * Refresh the owner ship status of the current place in view
   */
  private void checkOwnerShipStatus() {
    // A subscriber ID above 0 counts as logged in. Logged-out users just see the claim row.
    AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
    if(profile.getSubscriberID() > 0) {
      // Status 1 is pending. Only the user who filed the claim, whose subscriber ID matches
      // getOwnerID, sees a non-clickable "claim pending" row without the arrow.
      if (bView.getOwnershipStatus() == 1) { //ownership pending
        if (profile.getSubscriberID() == bView.getOwnerID()) {
          LinearLayout llClaim = (LinearLayout) findViewById(R.id.llClaim);
          RelativeLayout rlClaim = (RelativeLayout) llClaim.findViewById(R.id.rlClaim);
          rlClaim.setClickable(false);
          rlClaim.findViewById(R.id.ivGoToClaim).setVisibility(View.GONE);
          ((TextView) rlClaim.findViewById(R.id.txtClaim)).setText(R.string.place_details_claimpending);
          llClaim.setVisibility(View.VISIBLE);
        } //end if
      } //end if
      else {
        // For any other non-zero status, a matching owner gets the unclaim text and isOwned is
        // set. Other users get no change to the claim row.
        if (profile.getSubscriberID() == bView.getOwnerID()) //the user is the owner
        {
          this.isOwned = true;
          LinearLayout llClaim = (LinearLayout) findViewById(R.id.llClaim);
          ((TextView) llClaim.findViewById(R.id.txtClaim)).setText(R.string.place_details_unclaim);
          llClaim.setVisibility(View.VISIBLE);
        } //end if
      } //end else
    } //end if
    else {
        LinearLayout llClaim = (LinearLayout) findViewById(R.id.llClaim);
        llClaim.setVisibility(View.VISIBLE);
    } //end else
  } //end method

  private void initialize() {
    //hide all views
    LinearLayout llClaim = (LinearLayout) findViewById(R.id.llClaim);
    llClaim.setVisibility(View.GONE);
    View generalSep = this.findViewById(R.id.generalSep);
    generalSep.setVisibility(View.GONE);
    TextView txtReviews = (TextView) findViewById(R.id.txtReviews);
    LinearLayout llPlaceReviews =  (LinearLayout) findViewById(R.id.llPlaceReviews);
    txtReviews.setVisibility(View.GONE);
    llPlaceReviews.setVisibility(View.GONE);
    RelativeLayout rlGallery = (RelativeLayout) findViewById(R.id.rlGallery);
    rlGallery.setVisibility(View.GONE);
    TextView txtBranches = (TextView) findViewById(R.id.txtBranches);
    LinearLayout llBranches =  (LinearLayout) findViewById(R.id.llBranches);
    llBranches.setVisibility(View.GONE);
    txtBranches.setVisibility(View.GONE);
    TextView txtEvents = (TextView) findViewById(R.id.txtEvents);
    LinearLayout llPlaceEvents =  (LinearLayout) findViewById(R.id.llPlaceEvents);
    txtEvents.setVisibility(View.GONE);
    llPlaceEvents.setVisibility(View.GONE);

    // While the logo downloads the placeholder is centred unscaled; the loaded logo is scaled to
    // fit inside the view.
    FadeImageView businessImage = (FadeImageView)findViewById(R.id.ivBusinessImage);
    businessImage.setPlaceHolderScaleType(ScaleType.CENTER);
    businessImage.setImageScaleType(ScaleType.FIT_CENTER);
    businessImage.setPlaceHolderImage(R.drawable.placeholder);

    ScrollView sView = (ScrollView)findViewById(R.id.svPlaceDetails);
    ViewGroup.MarginLayoutParams lParams = (MarginLayoutParams)sView.getLayoutParams();
    // The layout's margin must be read before removeStatusBar below overwrites it with the 2dp
    // default; in the other order the status bar height would be lost.
    this.statusBarHeight = lParams.bottomMargin;
    // Converts 2dp to pixels for this screen, e.g. 2dp at density 1.5 gives 3px; the int cast
    // truncates any fraction.
    this.defaultBottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources().getDisplayMetrics());
    this.removeStatusBar();
    // The listeners are wired once per instance. onNewIntent reuses them because they read the
    // bView field when clicked.
    this.setGoToEventListener();
    this.setDescriptionListener();
    this.setClaimBusinessListener();
    this.setCallListener();
    this.setWriteReviewListener();
    this.setShareContactListener();
    this.setGoToBranchListener();
    this.setAddPhotoListener();
    this.setBookMarkPlaceListener();
    this.setCheckInListener();
  } //end method

  /**
   * First pass, using only the data the list item carried. populatePlaceDetails at the end fetches
   * the full record and refines the same views.
   */
  private void populateView(PlaceView bView) {
    //populate business information
    TextView txtTitle = this.getHeaderTitleView();
    txtTitle.setText(bView.getTitle());
    txtTitle.setSelected(true);
    ImageView ivRating = (ImageView) findViewById(R.id.ivRating);
    ivRating.setImageResource(bView.getStarRating());
    TextView txtReviewCount = (TextView) findViewById(R.id.txtReviewCount);
    txtReviewCount.setText(bView.getReviewsCntText());
    LinearLayout llSocial = (LinearLayout) findViewById(R.id.llSocial);
    //hide social data until the details are loaded
    llSocial.setVisibility(View.GONE);
    TextView txtCategory = (TextView) findViewById(R.id.txtCategory);
    // Category text falls back in order: explicit category, then the event-venue label when the
    // place has events, otherwise the generic businesses label.
    if(bView.getCategory() != null && bView.getCategory().length() > 0)
      txtCategory.setText(bView.getCategory());
    else if(bView.getEvents() != null && bView.getEvents().size() > 0) //place is event venue
      txtCategory.setText(this.getResources().getString(R.string.generic_eventvenues));
    else
      txtCategory.setText(this.getResources().getString(R.string.generic_businesses));

    if(bView.getAddress() != null) {
      TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
      txtAddress.setText(bView.getAddress());
    } //end if
    else { //no address
      noAddress = true;
      TextView txtAddressInfo = (TextView) findViewById(R.id.txtAddressInfo);
      LinearLayout llCoordinates = (LinearLayout)findViewById(R.id.llCoordinates);
      txtAddressInfo.setVisibility(View.GONE);
      llCoordinates.setVisibility(View.GONE);
    } //end else

    // Both coordinates must be non-zero to enable the map, so a place at latitude 0 or longitude 0
    // is treated as having no location.
    if(bView.getLat() != 0  && bView.getLon() != 0)
      setViewMapListener();
    else { //no coordinates
      noMap = true;
      findViewById(R.id.ivGoToMapClickable).setVisibility(View.GONE);
      findViewById(R.id.trAddress).setClickable(false);
    } //end else

    //populate any events
    LinearLayout llPlaceEvents =  (LinearLayout) findViewById(R.id.llPlaceEvents);
    populateEvents(bView, llPlaceEvents);

    //display any telephone details
    if(this.bView.getTelephone() != null && this.bView.getTelephone().length() > 0) {
      try {
        String p = this.bView.getTelephone();
        if(p != null && p.length() > 0)
          this.bView.setPhones(p.split("\\|"));
      }
      catch(Exception ec) {

      }
    }

    setPhones(bView);

    if(this.bView.getDescription() != null  && this.bView.getDescription().length() > 0) {
      txtDescription.setVisibility(View.VISIBLE);
        // Cut at 200 characters with a bold "more"; tapping the description shows the whole text
        // through setDescriptionListener.
        if (bView.getDescription().length() > 200)
          txtDescription.setText(Html.fromHtml(bView.getDescription().substring(0, 200) + "...<b> more</b>"));
        else
          txtDescription.setText(Html.fromHtml(bView.getDescription()));
    }
    else
      txtDescription.setVisibility(View.GONE);

    this.populatePlaceDetails(bView);
  } //end method

  /**
   * Fills up to three call rows and one fax row from the phone array. Entries are matched for
   * "fax" case-insensitively; earlier rows are shown but never hidden here. Returns true only when
   * a phone array exists.
   */
  private boolean setPhones(PlaceView bView) {

    //display any telephone details
    boolean ret = false;
    String fax = null;
    int cnt = 0;
    if(bView != null && bView.getPhones() != null) {
      ret = true;
      for (int i = 0; i < bView.getPhones().length; i++) {
        // The fax text is taken from this lower-cased copy, while call rows show the entry as
        // given; e.g. "Fax: 02 222" shows as "02 222".
        String phone = bView.getPhones()[i].toLowerCase(Locale.US);
        // If several entries contain "fax", the last one wins. Call entries beyond the third are
        // dropped, e.g. four numbers and one fax fill rows 1 to 3 and the fax row.
        if (phone.contains("fax")) {
          fax = phone.replace("fax: ", "");
        }
        else if(cnt == 0) {
          RelativeLayout rlCall1 = (RelativeLayout) findViewById(R.id.trPhone1);
          rlCall1.setVisibility(View.VISIBLE);
          TextView txtPhone = (TextView) rlCall1.findViewById(R.id.txtPhone);
          txtPhone.setText(bView.getPhones()[i]);
          cnt++;
        } //end if
        else if(cnt == 1) {
          RelativeLayout rlCall2 = (RelativeLayout) findViewById(R.id.trPhone2);
          rlCall2.setVisibility(View.VISIBLE);
          TextView txtPhone = (TextView) rlCall2.findViewById(R.id.txtPhone);
          txtPhone.setText(bView.getPhones()[i]);
          cnt++;
        } //end else if
        else if(cnt == 2) {
          RelativeLayout rlCall3 = (RelativeLayout) findViewById(R.id.trPhone3);
          rlCall3.setVisibility(View.VISIBLE);
          TextView txtPhone = (TextView) rlCall3.findViewById(R.id.txtPhone);
          txtPhone.setText(bView.getPhones()[i]);
          cnt++;
        } //end else if
      }//end for

      if(fax != null) {
        RelativeLayout rlFax = (RelativeLayout) findViewById(R.id.trFax);
        rlFax.setVisibility(View.VISIBLE);
        TextView txtFax = (TextView) findViewById(R.id.txtFax);
        txtFax.setText(fax);
      } //end if
    } //end if
    return ret;
  } //end method

  /**
   * Puts the rating and review count back to "no ratings" before a reload.
   */
  private void resetUIState() {
    ((ImageView) findViewById(R.id.ivRating)).setImageResource(R.drawable.rating0);
    ((TextView) findViewById(R.id.txtReviewCount)).setText(R.string.generic_no_ratings);
  } //end method

  /**
   * Second pass. On a plain thread it fetches page 1 of the details and, only if that succeeds,
   * the user's bookmarks. All view changes are then posted to the UI thread through the handler; a
   * failure shows a red status bar instead.
   */
  private void populatePlaceDetails(final PlaceView bView) {
    removeStatusBar();
    showHeaderProgress();
    new Thread(new Runnable() {
      public void run() {
        // Page 1 carries the first review page; later pages come from displayMoreReviews with the
        // same referral.
        final WebResult result = DataAccess.getInstance().getPlaceDetails(bView.getItemID(), 1, referral);
        if(result.getCode() == WebResult.WebCode.SUCCESS && result.getJSONObject() != null) {
          // The bookmark list is fetched on this worker so the UI runnable can set the bookmark
          // icon without blocking; a missing list just leaves the place unbookmarked.
          WebResult res = DataAccess.getInstance().getMyBookmarks(false);
          final DataList bookmarks = res.getDataList();
          final JSONObject o = result.getJSONObject();
          handler.post(new Runnable() {
            public void run() {
              // Merges the JSON into bView; every read below sees the merged server data rather
              // than the list data.
              bView.addPlaceDetails(o);
              if(bView.isClosed()) {
                ImageView ivClosed = (ImageView) findViewById(R.id.ivClosed);
                ivClosed.setVisibility(View.VISIBLE);
              } //end if
              if (noLogo) //try to display logo
                setBusinessLogo();
              ImageView ivRating = (ImageView) findViewById(R.id.ivRating);
              ivRating.setImageResource(bView.getStarRating());
              TextView txtReviewCount = (TextView) findViewById(R.id.txtReviewCount);
              txtReviewCount.setText(bView.getReviewsCntText());

              if(bView.getDescription() != null  && bView.getDescription().length() > 0) {
                txtDescription.setVisibility(View.VISIBLE);
                String description = bView.getDescription();
                // Truncation happens before newline conversion, so the limit counts raw
                // characters; a 250-character text becomes its first 200 plus "...<b> more</b>".
                if (description.length() > 200)
                  description = description.substring(0, 200) + "...<b> more</b>";
                description = description.replace("\r\n", "<br/>");
                description = description.replace("\n", "<br/>");
                txtDescription.setText(Html.fromHtml(description));
              }
              else
                txtDescription.setVisibility(View.GONE);

              TextView txtCategory = (TextView)findViewById(R.id.txtCategory);
              if(bView.getCategory() != null && bView.getCategory().length() > 0)
                txtCategory.setText(bView.getCategory());
              TextView txtTitle = getHeaderTitleView();
              txtTitle.setText(bView.getTitle());
              LinearLayout llSocial = (LinearLayout) findViewById(R.id.llSocial);
              //display social data

              AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
              // If the logged-in user already reviewed this place, the write-review label becomes
              // "update review".
              if(bView.getMyReview() != null && currentProfile != null && currentProfile.getSubscriberID() != -1 &&
                      bView.getMyReview().getReviewer() != null && bView.getMyReview().getReviewer().getSubscriberID() == currentProfile.getSubscriberID()) {
                TextView txtWriteReview = (TextView)findViewById(R.id.txtWriteReview);
                txtWriteReview.setText(R.string.generic_update_review);
              } //end if
              llSocial.setVisibility(View.VISIBLE);
              if (bView.getReviews() != null) {
                LinearLayout llPlaceReviews = (LinearLayout) findViewById(R.id.llPlaceReviews);
                // Containers are emptied first because populateReviews and populateBranches append
                // rows.
                llPlaceReviews.removeAllViews();
                populateReviews(bView.getReviews(), llPlaceReviews);
              } //end if
              if (bView.getBranches() != null) {
                LinearLayout llBranches = (LinearLayout) findViewById(R.id.llBranches);
                llBranches.removeAllViews();
                populateBranches(bView.getBranches(), llBranches);
              } //end if
              setPhones(bView);

              if (bView.getImages() != null) {
                RelativeLayout rlGallery = (RelativeLayout) findViewById(R.id.rlGallery);
                populateImages(bView.getImages(), rlGallery);
              } //end if

              // Address rows hidden by populateView come back when the details now supply an
              // address.
              if(noAddress && bView.getAddress() != null) { //try to display address
                TextView txtAddressInfo = (TextView) findViewById(R.id.txtAddressInfo);
                LinearLayout llCoordinates = (LinearLayout) findViewById(R.id.llCoordinates);
                txtAddressInfo.setVisibility(View.VISIBLE);
                llCoordinates.setVisibility(View.VISIBLE);
              } //end if
              TextView txtAddress = (TextView) findViewById(R.id.txtAddress);
              txtAddress.setText(PlaceDetails.this.bView.getAddress());
              ImageView ivGoToMapClickable = (ImageView) findViewById(R.id.ivGoToMapClickable);
              ivGoToMapClickable.setVisibility(View.VISIBLE);
              // The address row is made clickable with a selector background; its click listener
              // is attached by setViewMapListener, either earlier or just below.
              RelativeLayout trAddress = (RelativeLayout) findViewById(R.id.trAddress);
              trAddress.setClickable(true);
              trAddress.setBackgroundResource(R.drawable.selectoritemview);
              // Attaches the map listener when coordinates were missing at first and a latitude
              // has now arrived.
              if(noMap && bView.getLat() != 0) { //try to enable the map
                setViewMapListener();
              } //end if
              // Unclaimed places show the claim row to everyone; otherwise checkOwnerShipStatus
              // decides what the current user sees.
              if(PlaceDetails.this.bView.getOwnershipStatus() == 0) {
                LinearLayout llClaim = (LinearLayout) findViewById(R.id.llClaim);
                llClaim.setVisibility(View.VISIBLE);
              } //end if
              else
                checkOwnerShipStatus();

              ImageView ivAddToMyPlaces = (ImageView) findViewById(R.id.ivAddToMyPlaces);
              // Bookmark state is recomputed by item ID match against the user's bookmarks,
              // starting from "not bookmarked".
              isBookmarked = false;
              ivAddToMyPlaces.setImageResource(R.drawable.notbookmarked);
              if(bookmarks != null && bookmarks.getList() != null) {
                for(Object obj : bookmarks.getList()) {
                  PlaceView pView = (PlaceView)obj;
                  if(pView.getItemID() == PlaceDetails.this.bView.getItemID()) {
                    isBookmarked = true;
                    ivAddToMyPlaces.setImageResource(R.drawable.bookmarked);
                    break;
                  } //end if
                } //end for
              } //end if
              showHeaderShare();
            } //end method
          });
        } //end if
        else {
          handler.post(new Runnable() {
            public void run() {
              // Clears the header progress, then picks the message: no network connection versus
              // any other failure.
              showHeaderNone();
              if(result.getCode() == WebResult.WebCode.NODATANETWORK)
                displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
              else
                displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
            } //end method
          });
        } //end else
      } //end method
    }).start();
  } //end method

  /**
   * Turns the last branch bar into a "more" bar. Tapping it opens a single-choice dialog that
   * lists every branch, including the ones already shown, by branch address.
   */
  private void setMoreBranches(ClickableBarView moreBar, final ArrayList<PlaceView> branches) {
    moreBar.setTitle(this.getResources().getString(R.string.generic_more));
    moreBar.setNoSubTitle();
    moreBar.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlaceDetails.this);
        builder.setIcon(R.drawable.iconsmall);
        builder.setTitle(R.string.generic_branches);
        ListAdapter adapter = new ArrayAdapter<PlaceView>(PlaceDetails.this, R.layout.view_branch, branches) {
          // Created once per adapter and reused by getView for every row.
          private LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

          public View getView(int position, View convertView, ViewGroup parent) {
            PlaceView branch = branches.get(position);
            View v = convertView;
            // Recycled rows are reused and only their title is reset.
            if(v == null)
              v  = inflater.inflate(R.layout.view_branch, null);
            TextView txtBranchTitle = (TextView)v.findViewById(R.id.txtBranchTitle);
            String branchName = branch.getBranchAddress();
            txtBranchTitle.setText(branchName);
            return v;
          }
        };
        // -1 preselects nothing. Picking a branch opens a new PlaceDetails with ref "branch" and
        // closes the dialog.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
            PlaceView branch = branches.get(arg1);
            Intent i = new Intent(getBaseContext(), PlaceDetails.class);
            Bundle b = new Bundle();
            b.putParcelable("business", branch);
            b.putString("ref", "branch");
            i.putExtras(b);
            PlaceDetails.this.startActivity(i);
            arg0.dismiss();
          } //end method
        });
        builder.setCancelable(true).show();
      } //end method
    });
  } //end method

  /**
   * Shows up to three 70dp thumbnails. It sorts the images so the highest number after the last
   * '_' in the full URL comes first, and loads each bitmap on a DETAILS worker.
   */
  private void populateImages(ArrayList<PlaceUploadedImage> images, RelativeLayout container) {
    if (images != null && images.size() > 0) {
      final int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, this.getResources().getDisplayMetrics());
      this.setGalleryListener();
      // The gallery uses the separator under the description when there is one, otherwise the
      // general separator.
      if(this.bView.getDescription() != null  && this.bView.getDescription().length() > 0)
        this.findViewById(R.id.seperator).setVisibility(View.VISIBLE);
      else
        this.findViewById(R.id.generalSep).setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);
      ImageView ivPic1 = (ImageView) container.findViewById(R.id.ivPic1);
      ImageView ivPic2 = (ImageView) container.findViewById(R.id.ivPic2);
      ImageView ivPic3 = (ImageView) container.findViewById(R.id.ivPic3);

      ArrayList<ImageView> iViewList = new ArrayList<ImageView>();
      iViewList.add(ivPic1);
      iViewList.add(ivPic2);
      iViewList.add(ivPic3);

      //hide all image views
      for (ImageView iv : iViewList)
        iv.setVisibility(View.GONE);

      // The "more pictures" link is hidden when three or fewer images exist.
      if(images.size() <= 3) //hide more pics link
        this.findViewById(R.id.txtMorePics).setVisibility(View.GONE);
      //sort images in reverse order of the number in the file name
      Collections.sort(images, new Comparator<PlaceUploadedImage>() {
        public int compare(PlaceUploadedImage item1, PlaceUploadedImage item2) {
          int i = 0;
          try {
            // The number between the last '_' and the last '.', e.g. "a_12.jpg" gives 12 and
            // "a_7.jpg" gives 7, so 12 sorts before 7. If parsing fails, the pair compares as
            // equal.
            int num1 = Integer.parseInt(item1.getFullImageURL().substring(item1.getFullImageURL().lastIndexOf('_') + 1, item1.getFullImageURL().lastIndexOf('.')));
            int num2 = Integer.parseInt(item2.getFullImageURL().substring(item2.getFullImageURL().lastIndexOf('_') + 1, item2.getFullImageURL().lastIndexOf('.')));
            i = Integer.valueOf(num2).compareTo(num1);
          }
          catch (Exception e) {

          }
          return i;
        }
      });

      for (int i = 0; i < 3; i++) {
        // Only slots with an image become visible, e.g. two images show slots 1 and 2 and leave
        // slot 3 hidden.
        if (images.size() >= i + 1) {
          final String url = images.get(i).getDefaultImageURL();
          final ImageView iView = iViewList.get(i);
          iView.setVisibility(View.VISIBLE);
          DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
            public void run() {
              // The default image URL is relative and is prefixed with the host string resource.
              String src = getResources().getString(R.string.host) + url;
              final Bitmap bm = DataAccess.getInstance().getBitmapFromURL(src, ImageCacheProvider.CacheType.TWODAYS, new Size(widthHeight, widthHeight), 1);
              handler.post(new Runnable() {
                @Override
                public void run() {
                  // The bitmap is applied on the UI thread even when the download returned null.
                  iView.setImageBitmap(bm);
                }
              });
            } //end thread
          }, ThreadManager.WorkerType.DETAILS); //end thread pool
        } //end if
      } //end for
    } //end if
  } //end method

  /**
   * Shows the branches section and adds a bar per branch, stopping at four; the last bar drops its
   * separator and, when four exist, becomes the "more" bar.
   */
  private void populateBranches(ArrayList<PlaceView> branches, LinearLayout container) {
    TextView txtBranches = (TextView) findViewById(R.id.txtBranches);
    LinearLayout llBranches =  (LinearLayout) findViewById(R.id.llBranches);
    txtBranches.setVisibility(View.VISIBLE);
    llBranches.setVisibility(View.VISIBLE);
    ClickableBarView lastBar = null;
    ArrayList<ClickableBarView> barViews = new ArrayList<ClickableBarView>();
    for(int i = 0; i < branches.size(); i++) {
      PlaceView branch = branches.get(i);
      // Checked before adding, so the loop stops with four bars. For example, six branches give
      // four bars, and the fourth opens the full list of six.
      if(barViews.size() > 3) //display up to 4 bars, the last one opens the rest in a popup
        break;
      String branchName = branch.getBranchAddress();
      // This local bView is a branch bar and shadows the place field of the same name; the branch
      // PlaceView is stored as the bar's tag for branchClickListener.
      ClickableBarView bView = new ClickableBarView(getBaseContext(), R.drawable.placeholder, branchName, branch);
      bView.setTitleColor(this.getResources().getColor(R.drawable.blue_color), 1);
      bView.setOnClickListener(this.branchClickListener);
      barViews.add(bView);
      container.addView(bView);
      lastBar = bView;
    } //end for
    if (lastBar != null) {
      lastBar.setSeperator(false);
      if(barViews.size() > 3)
        this.setMoreBranches(lastBar, branches);
    } //end if
  } //end event

  /**
   * Appends one inflated row per review. Rows are clickable only when the reviewer has a known
   * subscriber ID. After the list comes either a "more reviews" button row or, at the end of the
   * reviews, the last row loses its separator.
   */
  private void populateReviews(ArrayList<ReviewView> reviews, LinearLayout container) {
    if(reviews.size() > 0) {
      LinearLayout llReview = null;
      TextView txtReviews = (TextView) findViewById(R.id.txtReviews);
      LinearLayout llPlaceReviews =  (LinearLayout) findViewById(R.id.llPlaceReviews);
      txtReviews.setVisibility(View.VISIBLE);
      llPlaceReviews.setVisibility(View.VISIBLE);
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      for(int i = 0; i < reviews.size(); i ++) {
        llReview = new LinearLayout(this);
        inflater.inflate(R.layout.view_review, llReview);
        ReviewView rView = reviews.get(i);
        rView.populateView(llReview);
        RelativeLayout rlReviewView = (RelativeLayout) llReview.findViewById(R.id.rlReviewView);
        //reviews without a known reviewer are not clickable
        if(rView.getReviewer() == null || rView.getReviewer().getSubscriberID() == -1) {
          rlReviewView.setBackgroundResource(R.drawable.background);
          rlReviewView.setClickable(false);
        } //end if
        else {
          rlReviewView.setClickable(true);
          rlReviewView.setTag(rView);
          rlReviewView.setOnClickListener(this.reviewClickListener);
        } //end else
        container.addView(llReview);
      } //end for
      if(llReview  != null){
        // A review count not divisible by 5 is treated as the end of the reviews, e.g. 7 reviews
        // stop paging while 10 add the "more" button.
        if(reviews.size() % 5 != 0)
          noMoreReviews = true;
        
        if(!noMoreReviews) {
          llReview  = new LinearLayout(this);
          inflater.inflate(R.layout.view_review, llReview);
          ReviewView rView = new ReviewView();
          final Button btnMoreReview = rView.displayMoreReviewsButton(llReview);
          final ProgressBar pbLoading = (ProgressBar)llReview.findViewById(R.id.pbLoading);
          btnMoreReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
              // Pre-increments the shared page counter, so the first click requests page 2 and the
              // next page 3.
              displayMoreReviews(btnMoreReview, pbLoading, ++pageNumber);
            } //end method
          });
          container.addView(llReview);
        } //end if
        else { //last review loaded, remove the last seperator
          // The final review row hides its separator because nothing follows it.
          View v = llReview.findViewById(R.id.seperator);
          if(v != null)
            v.setVisibility(View.GONE);
        } //end else
      } //end if
    } //end if
  } //end event

  /**
   * Hides the button and shows the row's progress bar, then fetches the requested page on a
   * DETAILS worker. On success the whole review list is rebuilt, which also replaces the button
   * row. On failure the button is shown again with an error status.
   */
  private void displayMoreReviews(final Button btnMoreReview, final ProgressBar pbLoading, final int pageNumber) {
    this.removeStatusBar();
    btnMoreReview.setVisibility(View.INVISIBLE);
    pbLoading.setVisibility(View.VISIBLE);
    DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
      @Override
      public void run() {
        final WebResult result = DataAccess.getInstance().getPlaceDetails(bView.getItemID(), pageNumber, referral);
        if(result.getCode() == WebResult.WebCode.SUCCESS && result.getJSONObject() != null) {
          final JSONObject o = result.getJSONObject();
          handler.post(new Runnable() {
            public void run() {
              // addMoreReviews merges the new page into bView and reports whether more remain;
              // populateReviews may still set noMoreReviews by the multiple-of-5 rule.
              noMoreReviews = !bView.addMoreReviews(o);
              if(bView.getReviews() != null && bView.getReviews().size() > 0) {
                LinearLayout llPlaceReviews = (LinearLayout) findViewById(R.id.llPlaceReviews);
                llPlaceReviews.removeAllViews();
                populateReviews(bView.getReviews(), llPlaceReviews);
              }
            }
          });
        } //end if
        else {
          handler.post(new Runnable() {
            public void run() {
              pbLoading.setVisibility(View.INVISIBLE);
              btnMoreReview.setVisibility(View.VISIBLE);
              if(result.getCode() == WebResult.WebCode.NODATANETWORK)
                displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
              else
                displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
            } //end method
          });
        } //end else
      }
    }, ThreadManager.WorkerType.DETAILS);
  } //end event

  /**
   * Events are read from the bView field. Each event row is inflated, its image fetcher is queued
   * on a DISPLAYLIST worker, and the row is tagged with its EventView for eventClickListener.
   */
  private void populateEvents(PlaceView pView, LinearLayout container) {
    ArrayList<EventView> events = bView.getEvents();
    if(events != null && events.size() > 0) {
      TextView txtEvents = (TextView) findViewById(R.id.txtEvents);
      txtEvents.setVisibility(View.VISIBLE);
      container.setVisibility(View.VISIBLE);
      LinearLayout ll = null;
      LinearLayout sep = null;
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      for(int i = 0; i < events.size(); i ++) {
        ll = new LinearLayout(this);
        inflater.inflate(R.layout.view_event, ll);
        EventView event = events.get(i);
        ItemView.ImageFetcher fetcher = event.populateView(ll);
        if(fetcher != null)
          DataAccess.getInstance().getThreadManager().addWorker(fetcher, ThreadManager.WorkerType.DISPLAYLIST);
        event.showAttending(ll);
        RelativeLayout rlEventForm = (RelativeLayout) ll.findViewById(R.id.rlEventForm);
        rlEventForm.setClickable(true);
        rlEventForm.setBackgroundResource(R.drawable.selectoritemview);
        rlEventForm.setOnClickListener(this.eventClickListener);
        rlEventForm.setTag(event);
        sep = new LinearLayout(this);
        inflater.inflate(R.layout.seperator, sep);
        container.addView(ll);
        container.addView(sep);
      } //end for

      //remove the last seperator
      if(sep != null)
        container.removeView(sep);
    } //end if
  } //end event

  /**
   * Hides the status bar and shrinks the scroll view's bottom margin to the 2dp default.
   */
  private void removeStatusBar() {
    this.findViewById(R.id.statusBar).setVisibility(View.GONE);
    ScrollView sView = (ScrollView)findViewById(R.id.svPlaceDetails);
    ViewGroup.MarginLayoutParams lParams = (MarginLayoutParams)sView.getLayoutParams();
    lParams.bottomMargin = defaultBottomMargin;
    sView.setLayoutParams(lParams);
  } //end method

  /**
   * Shows the status bar with its text and sets the scroll view's margin to the layout's height,
   * so content stays above the bar. An icon of -1 hides the icon.
   */
  private void displayStatusBar(String text, int iconResID) {
    this.findViewById(R.id.statusBar).setVisibility(View.VISIBLE);
    ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
    if(iconResID == -1)
      ivStatus.setVisibility(View.GONE);
    else
      ivStatus.setImageResource(iconResID);
    TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
    txtStatus.setText(text);
    ScrollView sView = (ScrollView)findViewById(R.id.svPlaceDetails);
    ViewGroup.MarginLayoutParams lParams = (MarginLayoutParams)sView.getLayoutParams();
    lParams.bottomMargin = this.statusBarHeight;
    sView.setLayoutParams(lParams);
  } //end method

  /**
   * Calls bookMarkPlace on a plain thread and reports on the UI thread. Only network,
   * not-logged-in and error codes show a message; any other code counts as success and sets the
   * bookmarked icon and flag.
   */
  private void addToBookmarks(final ProgressDialog pDialog) {
    if (bView != null) {
      new Thread(new Runnable() {
        public void run() {
          final WebResult res = DataAccess.getInstance().bookMarkPlace(PlaceDetails.this.bView);
          handler.post(new Runnable() {
            public void run() {
              pDialog.dismiss();
              if (res.getCode() == WebResult.WebCode.NODATANETWORK)
                displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
              else if (res.getCode() == WebResult.WebCode.NOTLOGGEDIN)
                displayStatusBar(getResources().getString(R.string.err_requirelogin), R.drawable.red);
              else if (res.getCode() == WebResult.WebCode.ERROR)
                displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
              else { //success
                 isBookmarked = true;
                 ((ImageView) findViewById(R.id.ivAddToMyPlaces)).setImageResource(R.drawable.bookmarked);
              } //end else
            } //end method
          });
        } //end method
      }).start();
    } //end if
  } //end event

  /**
   * Same flow as addToBookmarks but removes by item ID; any code other than the three failure
   * codes clears the flag and icon.
   */
  private void removeFromBookmarks(final ProgressDialog pDialog) {
    if(bView != null) {
      new Thread(new Runnable() {
        public void run() {
          final WebResult res = DataAccess.getInstance().unBookMarkPlace(PlaceDetails.this.bView.getItemID());
          handler.post(new Runnable() {
            public void run() {
              pDialog.dismiss();
              if (res.getCode() == WebResult.WebCode.NODATANETWORK)
                displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
              else if( res.getCode() == WebResult.WebCode.NOTLOGGEDIN)
                displayStatusBar(getResources().getString(R.string.err_requirelogin), R.drawable.red);
              else if( res.getCode() == WebResult.WebCode.ERROR)
                displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
              else { //success
                isBookmarked = false;
                ((ImageView)findViewById(R.id.ivAddToMyPlaces)).setImageResource(R.drawable.notbookmarked);
              } //end else
            }
          }); //end handler
        } //end method
      }).start();
    } //end if
  } //end method

  /**
   * Shows a message dialog with a single OK button that only dismisses it.
   */
  private void claimBusiness() {
    AlertDialog.Builder builder = new AlertDialog.Builder(PlaceDetails.this);
    builder.setIcon(R.drawable.iconsmall);
    builder.setTitle(R.string.app_name);
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            dialog.dismiss();
            break;
        } //end switch
      } //end on click
    };
    builder.setMessage(this.getResources().getString(R.string.generic_claimbusiness))
            .setPositiveButton(this.getResources().getString(R.string.generic_ok), dialogClickListener).show();
  } //end method

  private void unClaimBusiness() {
  }

  /**
   * Checks in at this place on a plain thread. The progress dialog cannot be cancelled while
   * sharing on Facebook. A missing location opens the location dialog; success disables the
   * check-in row and shows the checked-in icon and text.
   */
  private void checkIn(final boolean shareOnFacebook) {
    if(bView != null) {
      String message = this.getResources().getString(R.string.checkin_progress) + " " + bView.getTitle();
      final ProgressDialog pDialog = this.displayProgress(message);
      this.removeStatusBar();
      if(shareOnFacebook)
        pDialog.setCancelable(false);
      new Thread(new Runnable() {
        public void run() {
          // The activity, the Facebook title and the site domain resources are passed along with
          // the place; the call returns only a code.
          final WebResult.WebCode code = DataAccess.getInstance().checkIn(PlaceDetails.this,
                  getResources().getString(R.string.place_details_fbcheckintitle),
                  getResources().getString(R.string.websitedomain), PlaceDetails.this.bView, shareOnFacebook);
          handler.post(new Runnable() {
            @Override
            public void run() {
              pDialog.dismiss();
              if (code == WebResult.WebCode.NODATANETWORK)
                displayStatusBar(getResources().getString(R.string.err_no_internet_conn), R.drawable.red);
              else if (code == WebResult.WebCode.ERROR)
                displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
              else if (code == WebResult.WebCode.NOLOCATION)
                displayNoLocationDialog();
              else {//success
                findViewById(R.id.rlCheckIn).setClickable(false);
                ((ImageView) findViewById(R.id.ivCheckIn)).setImageResource(R.drawable.checkedin);
                ((TextView) findViewById(R.id.txtCheckIn)).setText(R.string.place_details_checkedin);
              } //end else
            } //end handler
          });
        } //end on run
      }).start();
    } //end if
  } //end method

  /**
   * Offers to open the system location settings; either button dismisses the dialog.
   */
  private void displayNoLocationDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.iconsmall);
    builder.setTitle(R.string.app_name);
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            dialog.dismiss();
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            //No button clicked
            dialog.dismiss();
            break;
        } //end switch
      } //end on click
    };
    builder.setMessage(this.getResources().getString(R.string.generic_nolocation_message))
            .setPositiveButton(this.getResources().getString(R.string.generic_settings), dialogClickListener)
            .setNegativeButton(this.getResources().getString(R.string.generic_cancel), dialogClickListener).show();
  } //end method

  private void displayAddPhotoDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.generic_uploadimage);
    builder.setIcon(R.drawable.iconsmall);
    String[] items;
    // The camera option is offered only when the device reports a camera, so item 1 exists only
    // then and item 0 is always the gallery.
    if(this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      String[] i = {this.getResources().getString(R.string.generic_chosefromgallery),
              this.getResources().getString(R.string.generic_takepicture)};
      items = i;
    } //end if
    else {
      String[] i = {this.getResources().getString(R.string.generic_chosefromgallery)};
      items = i;
    } //end else
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
        if(arg1 == 1){
          String currentImagesPath = DataAccess.getInstance().getWhereLebPicturesPath();
          if (currentImagesPath != null) {
            // The file is named by the current time in milliseconds plus ".jpg" inside the app's
            // pictures directory; no picture is taken when that directory is unavailable.
            File imgFile = new File(currentImagesPath, new Date().getTime() + ".jpg");
            // The path is stored before launching the camera because the capture result may carry
            // no Uri; onActivityResult uploads from this path.
            currentTakenPicturePath = imgFile.getPath();
            if (imgFile != null) { //go to the activity to take picture
              Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
              Uri preInsertedUri = Uri.fromFile(imgFile);
              try {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, preInsertedUri);
                startActivityForResult(intent, 102);
              } //end try
              catch(Exception ec) {
              } //end catch
            } //end if
          } //end if
        } //end if
        else {
          Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          // Gallery picks and camera captures share request code 102; onActivityResult tells them
          // apart by whether a data Uri came back.
          startActivityForResult(i, 102);
        } //end else
        arg0.dismiss();
      } //end method
    });
    builder.show();
  } //end method

  /**
   * Starts a logo download when the URL exists and does not contain "ms_", and returns true in
   * that case. Otherwise it hides the logo view and returns false, which callers store as noLogo.
   */
  private boolean setBusinessLogo() {
    boolean ret = false;
    final FadeImageView ivBusinessImage = (FadeImageView) findViewById(R.id.ivBusinessImage);
    if(this.bView.getImgURL() != null && this.bView.getImgURL().indexOf("ms_") == -1) { //try to fetch logo async
      ret = true;
      ivBusinessImage.setVisibility(View.VISIBLE);
      new Thread(new Runnable() {
        public void run() {
          // The 60 by 120dp bounds are converted to pixels and passed as the target size; the
          // result is cached for a week.
          int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, PlaceDetails.this.getResources().getDisplayMetrics());
          int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, PlaceDetails.this.getResources().getDisplayMetrics());
          final Bitmap b = DataAccess.getInstance().getBitmapFromURL(bView.getImgURL(), ImageCacheProvider.CacheType.WEEK, new Size(width, height), 1);
          // A failed download posts nothing, so the placeholder stays visible.
          if(b != null) {
            handler.post(new Runnable() {
              public void run() {
                ivBusinessImage.changeImage(b);
              }
            }); //end method
          } //end if
        } //end thread
      }).start();
    } //end if
    else
      ivBusinessImage.setVisibility(View.GONE);
    return ret;
  } //end mehtod

  /**
   * Asks whether to share the check-in on Facebook; yes calls checkIn(true), no checks in without
   * sharing.
   */
  private void onCheckInClick() {
    AlertDialog.Builder builder = new AlertDialog.Builder(PlaceDetails.this);
    builder.setIcon(R.drawable.facebook);
    builder.setTitle(R.string.app_name);
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which){
          case DialogInterface.BUTTON_POSITIVE:
            checkIn(true);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            checkIn(false);
            break;
        } //end switch
      } //end on click
    };

    builder.setMessage(this.getResources().getString(R.string.place_details_fbcheckin))
            .setPositiveButton(this.getResources().getString(R.string.generic_yes), dialogClickListener)
            .setNegativeButton(this.getResources().getString(R.string.generic_no), dialogClickListener).show();
  } //end method

  /**
   * Logged-out users (subscriber ID -1) go to Login with request 101, after which the page
   * restarts. Others open WriteReview with request 100, whose successful result reloads the
   * details.
   */
  private void setWriteReviewListener() {
    RelativeLayout rlWriteReview = (RelativeLayout)findViewById(R.id.rlWriteReview);
    rlWriteReview.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
        if(currentProfile.getSubscriberID() == -1) {
          Intent i =  new Intent(PlaceDetails.this, Login.class);
          Bundle extras = new Bundle();
          extras.putString("onsuccess", "writereview");
          i.putExtras(extras);
          startActivityForResult(i, 101);
        } //end if
        else {
          Intent i = new Intent(getApplicationContext(), WriteReview.class);
          Bundle b = new Bundle();
          if(bView != null)
            b.putParcelable("business", bView);
          i.putExtras(b);
          startActivityForResult(i, 100);
        } //end else
      } //end method
    });
  } //end event

  private void setShareContactListener() {
    //set the default share icon
    this.getHeaderIVShare().setVisibility(View.VISIBLE);
    TextView txtShare = (TextView) findViewById(R.id.txtShare);
    txtShare.setOnClickListener(new OnClickListener() {
      public void onClick(View arg0) {
        findViewById(R.id.rlMenu).setVisibility(View.GONE);
        if (bView != null) {
          try {
            // The subject is "<title> contact info!" and the body lists category, address and
            // telephone on separate lines, e.g. "Cafe contact info!". Any exception while building
            // or sending is ignored.
            StringBuilder builder = new StringBuilder(bView.getTitle());
            builder.append(" contact info!");
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, builder.toString());
            builder = new StringBuilder(bView.getCategory());
            builder.append("\r\n");
            builder.append(bView.getAddress());
            builder.append("\r\n");
            builder.append(bView.getTelephone());
            builder.append("\r\n");
            builder.append("Shared via whereLeb for android!");
            i.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
            try {
              startActivity(Intent.createChooser(i, getResources().getString(R.string.generic_share) +"..."));
            } //end try
            catch (ActivityNotFoundException ex) {

            } //end catch
          } //end try
          catch (Exception ec) {

          } //end catch
        } //end if
      } //end method
    });
  } //end mehtod

  /**
   * Logged-out users go to Login with request 105, whose OK result opens the photo dialog; others
   * get the dialog directly.
   */
  private void setAddPhotoListener() {
    RelativeLayout trAddPhoto = (RelativeLayout) findViewById(R.id.rlAddPhoto);
    trAddPhoto.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
        if(currentProfile.getSubscriberID() == -1) {
          Intent i =  new Intent(PlaceDetails.this, Login.class);
          Bundle extras = new Bundle();
          extras.putString("onsuccess", "addphoto");
          i.putExtras(extras);
          startActivityForResult(i, 105);
        } //end if
        else
          displayAddPhotoDialog();
      } //end method
    });
  } //end event

  /**
   * Logged-out users go to Login with request 103. Otherwise the click toggles the bookmark with
   * the same progress and add/remove choice that onActivityResult uses.
   */
  private void setBookMarkPlaceListener() {
    RelativeLayout rlAddToMyPlaces = (RelativeLayout) findViewById(R.id.rlAddToMyPlaces);
    rlAddToMyPlaces.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
        if(currentProfile.getSubscriberID() == -1) {
          Intent i =  new Intent(PlaceDetails.this, Login.class);
          Bundle extras = new Bundle();
          extras.putString("onsuccess", "bookmarkplace");
          i.putExtras(extras);
          startActivityForResult(i, 103);
        } //end if
        else {
          String message = PlaceDetails.this.getResources().getString(R.string.msg_bookmark_progress);
          if(isBookmarked)
            message = PlaceDetails.this.getResources().getString(R.string.msg_unbookmark_progress);
          ProgressDialog pDialog = displayProgress(message);
          removeStatusBar();
          if (isBookmarked)
            removeFromBookmarks(pDialog);
          else
            addToBookmarks(pDialog);
        } //end else
      } //end method
    });
  } //end method

  /**
   * The claim row always shows the claim dialog.
   */
  private void setClaimBusinessListener() {
    RelativeLayout rlClaim = (RelativeLayout) findViewById(R.id.rlClaim);
    rlClaim.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        claimBusiness();
      }
    });
  } //end method

  /**
   * Ignored until a place is loaded. Logged-out users go to Login with request 106, whose OK
   * result shows the Facebook sharing question.
   */
  private void setCheckInListener() {
    RelativeLayout rlCheckIn = (RelativeLayout)findViewById(R.id.rlCheckIn);
    rlCheckIn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if(bView != null) {
          AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
          if(currentProfile.getSubscriberID() == -1) { //not logged in
            Intent i =  new Intent(PlaceDetails.this, Login.class);
            Bundle extras = new Bundle();
            extras.putString("onsuccess", "checkin");
            i.putExtras(extras);
            startActivityForResult(i, 106);
          } //end if
          else //user already logged in
            onCheckInClick();
        } //end if
      } //end method
    }); //end event
  } //end method

  /**
   * Each branch bar carries its PlaceView as the tag; a new PlaceDetails is opened with it and ref
   * "branch".
   */
  private void setGoToBranchListener() {
    this.branchClickListener = new OnClickListener() {
      public void onClick(View arg0) {
        Intent i = new Intent(getBaseContext(), PlaceDetails.class);
        Bundle b = new Bundle();
        PlaceView pView = (PlaceView) arg0.getTag();
        b.putParcelable("business", pView);
        b.putString("ref", "branch");
        i.putExtras(b);
        startActivity(i);
      } //end method
    };
  } //end method

  /**
   * Opens EventDetails with the tapped event and fromplace=true for request 110; an OK result
   * rebuilds the event rows.
   */
  private void setGoToEventListener() {
    this.eventClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        Intent i = new Intent(getBaseContext(), EventDetails.class);
        Bundle b = new Bundle();
        EventView eView = (EventView) v.getTag();
        b.putParcelable("event", eView);
        b.putBoolean("fromplace", true);
        i.putExtras(b);
        startActivityForResult(i, 110);
      } //end method
    };
  } //end event

  /**
   * One listener serves all three call rows and reads the number from the tapped row's own
   * txtPhone. It formats the number, opens the dialer with a "tel: " Uri, then logs the call on a
   * plain thread even if the dialer failed to start.
   */
  private void setCallListener() {
    OnClickListener clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TextView txtPhoneNumber = (TextView) v.findViewById(R.id.txtPhone);
        String phone = txtPhoneNumber.getText().toString();
        if (phone != null && phone.length() > 0) {
          phone = Configuration.formatPhoneNumber(phone);
          final String phoneNumber = phone;
          phone = "tel: " + phone;
          try {
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(phone));
            startActivity(intent);
          } catch (Exception ec) {

          } //end catch
          new Thread(new Runnable() {
            @Override
            public void run() {
              if (bView != null) {
                DataAccess.getInstance().logCallAction(bView.getItemID(), phoneNumber);
              } //end if
            } //end method
          }).start(); //end thread
        } //end if
      } //end method
    };

    RelativeLayout rlCall1 = (RelativeLayout) findViewById(R.id.trPhone1);
    RelativeLayout rlCall2 = (RelativeLayout) findViewById(R.id.trPhone2);
    RelativeLayout rlCall3 = (RelativeLayout) findViewById(R.id.trPhone3);
    rlCall1.setOnClickListener(clickListener);
    rlCall2.setOnClickListener(clickListener);
    rlCall3.setOnClickListener(clickListener);
  } //end method

  /**
   * Opens PlaceImages with the current place; populateImages attaches this only when the place has
   * images.
   */
  private void setGalleryListener() {
    RelativeLayout rlGallery = (RelativeLayout)findViewById(R.id.rlGallery);
    rlGallery.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        if (bView != null) {
          Intent i = new Intent(getApplicationContext(), PlaceImages.class);
          Bundle b = new Bundle();
          b.putParcelable("business", bView);
          i.putExtras(b);
          startActivity(i);
        } //end if
      } //end method
    });
  }  //end event

  private void setDescriptionListener() {
    // Also initializes the txtDescription field that populateView and populatePlaceDetails write
    // to, so this has to run in initialize first.
    txtDescription = (TextView) findViewById(R.id.txtDescription);
    txtDescription.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if(bView != null) {
          String description = bView.getDescription();
          // Tapping shows the untruncated description, with CRLF and LF line breaks turned into
          // HTML breaks.
          description = description.replace("\r\n", "<br/>");
          description = description.replace("\n", "<br/>");
          txtDescription.setText(Html.fromHtml(description));
        } //end if
      } //end method
    });
  } //end method

  /**
   * Opens MapViewLocation with the coordinates, title, address and ID of the place, or zero
   * coordinates when no place is loaded, and logs the map view on a plain thread.
   */
  private void setViewMapListener() {
    RelativeLayout rlMap = (RelativeLayout)findViewById(R.id.trAddress);
    rlMap.setOnClickListener(new OnClickListener() {
      public void onClick(View arg0) {
        Intent i = new Intent(getApplicationContext(), MapViewLocation.class);
        Bundle b = new Bundle();
        if(bView != null) {
          b.putFloat("lat", bView.getLat());
          b.putFloat("lon", bView.getLon());
          b.putString("place", bView.getTitle());
          b.putString("address", bView.getAddress());
          b.putInt("entryid", bView.getItemID());
        } //end if
        else {
          b.putFloat("lat", 0);
          b.putFloat("lon", 0);
        } //end else
        i.putExtras(b);
        startActivity(i);
        //log impression
        new Thread(new Runnable() {
          public void run() {
            if (bView != null)
              DataAccess.getInstance().logMapLocationAction(bView.getItemID());
          } //end method
        }).start(); //end thread
      } //end method
    });
  } //end method
} //end class
