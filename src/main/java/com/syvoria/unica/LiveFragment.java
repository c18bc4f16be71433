/*
 * Shows photos sent by the panel as swipeable slides, with the page index equal to the photo id
 * minus one. Selecting a page whose photo is not yet in ConnectTaskFragment.imageList sends a
 * request, locks paging and records the pending id in connection.photoRequests. While that request
 * is pending, showDownloadProgress writes percentages onto the displayed slide, and
 * refreshCurrentPhoto stores the received image, draws it and unlocks paging. Decoded photos are
 * drawn into photoView, which bindPhotoSlide points at the slide being bound. The ignorePageChange
 * flag stops page selections from sending requests after a reset or a fresh create until a photo
 * has been refreshed.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syvoria.common.DisableViewPager;
import com.syvoria.common.PhotoPageTransformer;
import com.syvoria.common.TouchImageView;
import com.syvoria.polservicesecurity.R;
import com.syvoria.proto.PanelConfig.Image;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 *  Deve visualizzare le photo provenienti dalla centrale (Live)
 */
public class LiveFragment extends Fragment {
	/**
	 * Host activity, set by either onAttach overload; it supplies the reset, the permission to
	 * request and the connection state.
	 */
	private PhotoListener photoListener;	
	private DisableViewPager viewPager;
	/**
	 * Image view of the slide most recently bound; loadPhotoImage draws into whichever view this
	 * holds.
	 */
	private TouchImageView photoView;
	/**
	 * Percentage text of the slide being shown, reassigned by instantiateItem, setPrimaryItem and
	 * showDecodingError; showDownloadProgress writes to it.
	 */
	private TextView progressText;
	/**
	 * While true, onPageSelected does nothing, so programmatic page changes send no photo
	 * requests.
	 */
	private boolean ignorePageChange;
	private Handler handler;
		
	public interface PhotoListener {
		void resetPhotoState();
		boolean canRequestPhoto();
		ConnectionState getConnectionState();
	}
	
	/**
	 * Linear search of the shared image list: entries without an id are skipped, and null is
	 * returned when no entry has the id.
	 */
	private Image findPhotoById(int idPhoto) {
		for (Image photoTemp : ConnectTaskFragment.imageList) {
			if (photoTemp.idImg == null)
				continue;
			if (photoTemp.idImg.intValue() == idPhoto)
				return photoTemp;
		}
		return null;
	}
	
	/**
	 * Concatenates all lines of the file without separators, so a file with the lines ab and cd
	 * yields abcd; an empty file yields an empty string.
	 */
	public static String readFileText(String fileName) throws IOException {
    BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));
    String line, out = "";
    while ((line = bufferedReader.readLine()) != null) {
        out += line;
    }
    bufferedReader.close();
    return out;
}
	
	/**
	 * Page indexes are zero-based and photo ids one-based, so page 0 loads photo 1. Returns true
	 * only after a bitmap was decoded and shown. A missing photo, data that is not valid Base64
	 * (Base64.decode throws IllegalArgumentException) or bytes that do not decode as an image all
	 * return false.
	 */
	private boolean loadPhotoImage(int page) {
        int idPhoto = page + 1;
        
		// ricerca photo
		Image photoFound = findPhotoById(idPhoto);
        if (photoFound != null) {
    		try {
    			byte[] imgBytes = Base64.decode(photoFound.data, Base64.DEFAULT);
                if (imgBytes == null)
                	throw new IOException("error Base64.decode");
                Bitmap bm = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                if (bm == null)
                	throw new IOException("error BitmapFactory.decodeByteArray");
                photoView.setImageBitmap(bm);
			} catch (IOException | IllegalArgumentException e) {
                return false;
			}
    		return true;
   		}
        return false;
	}
	
	/**
	 * Switches a slide between its image and its progress area. Hiding progress hides the whole
	 * area, while showing it also makes the spinner visible again, which showDecodingError hides.
	 */
	private void showPhotoProgress(View photoSlide, boolean showProgress) {
		final TouchImageView  pvPhoto   = photoSlide.findViewById(R.id.idPhotoToDisplay);
		final LinearLayout    llPhotoPb = photoSlide.findViewById(R.id.llPhotoProgress);
		final ProgressBar     pbPhoto = photoSlide.findViewById(R.id.pbPhotoProgress);
	
		if (showProgress == false) { 
	        pvPhoto.setVisibility(View.VISIBLE);
	        llPhotoPb.setVisibility(View.GONE);
		} else { 
	        pvPhoto.setVisibility(View.GONE);
	        llPhotoPb.setVisibility(View.VISIBLE);
	        pbPhoto.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * photoView must be set before loadPhotoImage, which draws into it. A failed load counts as an
	 * error only when no request is pending; with a request in flight the slide waits for
	 * refreshCurrentPhoto. The error is shown on the slide tagged with currentPhotoId.
	 */
	private void bindPhotoSlide(View photoSlide, int page) {
		showPhotoProgress(photoSlide, false);
        photoView = photoSlide.findViewById(R.id.idPhotoToDisplay);
        if (!loadPhotoImage(page) && ConnectTaskFragment.connection.photoRequests == 0) {
        	showDecodingError(null);
        	viewPager.setPagingEnabled(true);
        }             
	}
	
	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The page count comes from imageCount, not from the photos received so far, so pages
			// exist for photos not yet fetched.
			return ConnectTaskFragment.imageCount;
		}
		
		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			container.removeView( (View) obj);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int idPhoto = position + 1;
			View photoMediaView = getActivity().getLayoutInflater().inflate(R.layout.photo_slide_pager, container, false);
			
			// Tagged with the 1-based photo id so that findViewWithTag(currentPhotoId) can find this
			// slide later.
			photoMediaView.setTag(idPhoto);
			
			// While a request is pending, every new slide shows progress instead of trying to load
			// its photo.
			if (ConnectTaskFragment.connection.photoRequests > 0) {
				showPhotoProgress(photoMediaView, true);
				if (ConnectTaskFragment.selectedIndex < 0) {
					progressText = photoMediaView.findViewById(R.id.pbPhotoProgressPercentage);
					if (progressText != null)
						progressText.setText(getString(R.string.waitingCapturing));
				}
			} else
				bindPhotoSlide(photoMediaView, position);
			container.addView(photoMediaView);
			return photoMediaView;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object view) {
			View slide = (View) view;
			// Keeps progressText pointing at the displayed slide, so download percentages appear
			// on the page the user sees.
			progressText  = slide.findViewById(R.id.pbPhotoProgressPercentage);
		}
	}
	
	private class PhotoPageListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
        public void onPageSelected(int position) {
			int idPhoto = position + 1;

			// Checked first, so a page change made while ignoring does not update currentPhotoId
			// either.
			if (ignorePageChange == true)
				return;
			
			ConnectTaskFragment.currentPhotoId = idPhoto;
			// Verifico se la pagina all'idPhoto esiste
			if (findPhotoById(idPhoto) == null && photoListener.canRequestPhoto() == true) {
				// Attivo lo scatto
				viewPager.setPagingEnabled(false);
				// A nonzero photoRequests marks a pending request and holds its photo id. The
				// received image is collected into a fresh imageMessage.image whose data starts
				// empty.
				ConnectTaskFragment.connection.photoRequests = idPhoto;
				ConnectTaskFragment.imageMessage.image = new Image();
				ConnectTaskFragment.imageMessage.image.data = "";
				// 115: richiesta della foto
				ConnectTaskFragment.connection.sendMessage( 115, Integer.toString(ConnectTaskFragment.currentPhotoId), "", 0, "");
			}
			
        }
	}
	
	public DisableViewPager getViewPager() {
		return viewPager;
	}
	
	public void resetPhotos() {
		// Order matters: ignorePageChange is set before setCurrentItem, so the jump to page 0
		// sends no request. currentPhotoId becomes -1, which matches no slide tag, since tags
		// start at 1.
		photoListener.resetPhotoState();
		ignorePageChange = true;
		ConnectTaskFragment.currentPhotoId = -1;
		viewPager.setCurrentItem(0);
	}
	
	
	/**
	 * Always clears the pending request, even when no slide is found to show the error on. With a
	 * null slide it looks up the slide for currentPhotoId.
	 */
	public void showDecodingError(View photoSlide) {
		
		ConnectTaskFragment.connection.photoRequests = 0;
		
		if (photoSlide == null) 
			photoSlide = viewPager.findViewWithTag(ConnectTaskFragment.currentPhotoId);
		if (photoSlide == null)
			return;
		
		final ProgressBar     pbPhoto = photoSlide.findViewById(R.id.pbPhotoProgress);
	    progressText  = photoSlide.findViewById(R.id.pbPhotoProgressPercentage); 
		final TouchImageView  pvPhoto = photoSlide.findViewById(R.id.idPhotoToDisplay);
	    final LinearLayout    llPhotoPb = photoSlide.findViewById(R.id.llPhotoProgress);

		// Leaves the progress area visible with its spinner hidden and the error text in place of
		// the image.
		pvPhoto.setVisibility(View.GONE);
	    llPhotoPb.setVisibility(View.VISIBLE);
	    pbPhoto.setVisibility(View.GONE);
	    
	    progressText.setVisibility(View.VISIBLE);
	    progressText.setText(getString(R.string.decodingImageError));
	}
	
	
	public void showDownloadProgress(int progress) {
		if (this.getActivity() == null)
			return;
		// May be called off the UI thread, so the text update is posted to it; with no activity
		// attached the call is dropped. For progress 42 the text is the downloadImage string
		// followed by " 42%".
		this.getActivity().runOnUiThread(new Runnable() {
		    public void run() {
		    	String s = LiveFragment.this.getActivity().getString(R.string.downloadImage);
	   		 	s += " " + progress + "%";
	   		 	if (progressText != null) {
	   		 		progressText.setText(s);
	   		 	}
		    }
		});
	}
	
	/**
	 * Called after a photo has fully arrived. It re-enables page-change handling, stores the
	 * received image, and redraws the slide for currentPhotoId, using currentPhotoId - 1 as the page
	 * index. Nothing is stored when that slide no longer exists.
	 */
	public void refreshCurrentPhoto() {
		
		if (isAdded() == false)
			return;
		
		// Cleared before the lookup, so page changes can request photos again even when the slide
		// is gone and nothing is stored.
		ignorePageChange = false;
		
		View photoSlide = viewPager.findViewWithTag(ConnectTaskFragment.currentPhotoId);
		
		if (photoSlide == null)
			return;

		// Added before bindPhotoSlide so loadPhotoImage can find it by id: for currentPhotoId 3
		// the slide is bound as page 2, which looks up photo 3 again.
		ConnectTaskFragment.imageList.add(ConnectTaskFragment.imageMessage.image);
		bindPhotoSlide(photoSlide, ConnectTaskFragment.currentPhotoId - 1);
		
		viewPager.setPagingEnabled(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	photoListener = (PhotoListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnPhotoListener");
	    }
	}
	
	@Override
	public void onAttach (Context context) {
	    super.onAttach(context);
		if (context instanceof Activity){    		
			Activity a    = (Activity) context;
			try { 	    	
				photoListener = (PhotoListener) a;
			} catch (ClassCastException e) {
				throw new ClassCastException(a.toString() + " must implement OnPhotoListener");
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Lets the user rotate freely while photos are shown; onDestroy restores portrait when the
		// portrait_only resource is set.
		getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		handler = new Handler();
	    View v = inflater.inflate(R.layout.photo_fragment, container, false);
		viewPager = v.findViewById(R.id.view_pager_photo_slide);

		// On a fresh view, paging stays locked and page changes are ignored until
		// refreshCurrentPhoto runs. On a restored view, paging opens only when connected with no
		// request pending.
		if (savedInstanceState == null) {
			ignorePageChange = true;
			viewPager.setPagingEnabled(false);
		} else {
			ignorePageChange = false;
			if (photoListener.getConnectionState() == ConnectionState.isConnected && ConnectTaskFragment.connection.photoRequests == 0) {
				viewPager.setPagingEnabled(true);
			} else {
				viewPager.setPagingEnabled(false);
			}
		}

		
	    PhotoPagerAdapter viewAdapter = new PhotoPagerAdapter();
	    viewPager.setAdapter(viewAdapter);
	    viewPager.setPageTransformer(true, new PhotoPageTransformer());
	    
	    CirclePageIndicator titleIndicator = v.findViewById(R.id.titlesphoto);
	    titleIndicator.setViewPager(viewPager);	    
	    // The page listener is set on the indicator, which is bound to the pager, so page
	    // selections reach PhotoPageListener through it.
	    titleIndicator.setOnPageChangeListener(new PhotoPageListener());
	    
	    float density = getResources().getDisplayMetrics().density;
	    titleIndicator.setFillColor(getResources().getColor(R.color.selection_light_blue));
	    titleIndicator.setStrokeColor(0xFFffffff);
	    titleIndicator.setStrokeWidth(1);
	    // The radius is in pixels scaled by density: at density 2.0 the dots have a 12 pixel
	    // radius.
	    titleIndicator.setRadius(6 * density);
	    
	    // The indicator dots are shown only when selectedIndex is zero or more.
	    if (ConnectTaskFragment.selectedIndex >= 0)
	    	titleIndicator.setVisibility(View.VISIBLE);
	    else
	    	titleIndicator.setVisibility(View.GONE);
	    
		v.post(new Runnable() {
		    @Override
		    public void run() {
		    }
		});		

	    return v;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (getResources().getBoolean(R.bool.portrait_only))
        	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.PHOTO;
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	}

}
