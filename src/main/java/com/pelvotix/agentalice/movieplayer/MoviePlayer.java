package com.pelvotix.agentalice.movieplayer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

/*
 * Movie player using VideoView to display movies.
 */
public class MoviePlayer {
	
	/**
	 * Each end path clears movieDialog before calling this, so the null checks in the completion
	 * and error listeners keep a later end event from sending the message a second time.
	 */
	static void OnMovieFinished() {
		UnityPlayer.UnitySendMessage( "VideoPlayer", "OnMovieFinished", "" );
	}

	static Dialog movieDialog;
	static Boolean showsSkip = false;

	/*
	 * Plays the movie at the given path. Creates a fullscreen Dialog which
	 * contains a VideoView with a transparent background and the movie in the
	 * center. Sends "OnMovieFinished" to the "VideoPlayer" object when the movie
	 * is finished, fails or the skip button is pressed.
	 * 
	 * Only one movie can be viewed at one time; calls made while a movie is
	 * already playing are ignored.
	 */
	public static void PlayMovie(final String path, final boolean muted) {
		final Activity act = UnityPlayer.currentActivity;

		// Dialogs and views must be built on the UI thread, so all setup runs there. The Handler
		// created below is therefore bound to the UI looper.
		act.runOnUiThread( new Runnable() {
			public void run() {
				// movieDialog is the single-movie guard. Every end path (skip tap, completion,
				// error) sets it back to null, and a new movie can start only after that.
				if( movieDialog != null ) {
					Log.w( "Agent Alice Movie Player", "The movie player is already running." );
				}
				else {
					// Create dialog to show movie on
					movieDialog = new Dialog( act, android.R.style.Theme_Black_NoTitleBar_Fullscreen );
					movieDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
					
					movieDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
					
					// The dialog does not take key focus, so key events keep going to the window
					// behind it.
					movieDialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
					movieDialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					
					movieDialog.getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
					
					movieDialog.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
					movieDialog.getWindow().setFormat( PixelFormat.TRANSLUCENT );
					
					// immersive full screen mode
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
					{
						int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
						
						flags = flags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						flags = flags | View.SYSTEM_UI_FLAG_FULLSCREEN;
						movieDialog.getWindow().getDecorView().setSystemUiVisibility( flags );
					}
					
					// Create video container
					final VideoView videoHolder = new VideoView( act );
					Uri video = Uri.parse( path );
					videoHolder.setVideoURI( video );
					
					RelativeLayout fv = new RelativeLayout( act );
					RelativeLayout.LayoutParams fvlp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
					fv.setGravity( Gravity.CENTER );
					fv.setLayoutParams( fvlp );
					
					fv.addView( videoHolder );
					videoHolder.setLayoutParams( fvlp );
					
					RelativeLayout rv = new RelativeLayout( act );
					RelativeLayout.LayoutParams rvlp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
					rv.setGravity( Gravity.RIGHT | Gravity.TOP );
					rv.setLayoutParams( rvlp );
					
					final ImageView iv = new ImageView( act );
					
					int res = act.getResources().getIdentifier( "drawable/skip_icon", "drawable", act.getPackageName() );
					iv.setImageResource( res );
					rv.addView( iv );
					
					fv.addView( rv );
					
					// The skip icon starts almost invisible. The first tap on the frame reveals
					// it.
					iv.setAlpha( 0.01f );
					showsSkip = false;
					
					// Hides the skip button again after a while
					final Handler resetHandler = new Handler();
					// Puts the icon back to its hidden state, with showsSkip false, so the next
					// tap only reveals it again.
					final Runnable resetSkipLabel = new Runnable() { public void run() { showsSkip = false; iv.setAlpha( 0.01f );} };
					
					iv.setOnTouchListener( new OnTouchListener()
					{
						public boolean onTouch( View v, MotionEvent m )
						{
							if( showsSkip )
							{
								// Drops the pending hide so it cannot run on the icon after the
								// dialog is gone.
								resetHandler.removeCallbacks( resetSkipLabel ) ;
								
								movieDialog.dismiss();
								movieDialog = null;
								
								OnMovieFinished();
							}
							
							// Returning false does not consume the tap, so a tap on the hidden
							// icon also reaches the frame's listener and reveals it.
							return false;
						}
					});
					
					fv.setOnTouchListener( new OnTouchListener()
					{
						public boolean onTouch( View v, MotionEvent m )
						{
							// This is a toggle. The first tap shows the icon for 2000 ms. A second
							// tap inside that time hides it at once and cancels the delayed hide.
							if( !showsSkip )
							{
								showsSkip = true;
								
								iv.setAlpha( 1f );
                                			        
								resetHandler.postDelayed( resetSkipLabel, 2000 );
							}
							else
							{
								showsSkip = false;
								
								resetHandler.removeCallbacks( resetSkipLabel );
								
								iv.setAlpha( 0f );
							}
							
							return false;
						}
					});
					
					movieDialog.setContentView( fv );
					
					// Correct aspect ratio
					videoHolder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						// Fires once the source is prepared, so the video size is known only from
						// this point on.
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Mute?
							if(muted) {
								mp.setVolume(0, 0);
							}
							
							// Get video size
					    	int videoWidth = mp.getVideoWidth();
					    	int videoHeight = mp.getVideoHeight();
					    	float videoProportion = (float)videoWidth / videoHeight;

					    	// Get screen size
					    	Point screenResolution = new Point();					    	
					    	if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
					    		throw new RuntimeException("Unsupported Android version."); // we can't continue, as we can't determine the screen size.
					    	}
					    	
					    	// get the default display
					    	Display display = act.getWindowManager().getDefaultDisplay();
					    	// get the "real" size of the screen -  contains the actual size of the screen in pixels.
					    	display.getRealSize(screenResolution);		
					    	
					    	int screenWidth = screenResolution.x;
					    	int screenHeight = screenResolution.y;
					    	float screenProportion = (float)screenWidth / screenHeight;
											    	
					    	// Set new size
					    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)videoHolder.getLayoutParams();

					    	// Is video wider than screen?
					    	if(videoProportion > screenProportion) {	
					    		// Video is wider than the screen
					    		lp.width = screenWidth;
					    		// Fits the video inside the screen and keeps its ratio. For
					    		// example, 1280x720 (1.78) on a 1080x1920 screen (0.56) is wider,
					    		// so it gets width 1080 and height 1080 / 1.78 = 607.
					    		lp.height = (int)(screenWidth / videoProportion);
					    	}
					    	else{
					    		// Video is narrower than the screen
					    		lp.width = (int)(screenHeight * videoProportion);
					    		lp.height = screenHeight;
					    	}
					    	
					    	// Equal top and bottom margins centre the video vertically. In the
					    	// example above each margin is (1920 - 607) / 2 = 656.
					    	lp.topMargin=(screenResolution.y - lp.height)/2;
					    	lp.bottomMargin=(screenResolution.y - lp.height)/2;
					    	
					    	// Finally, apply the new size
					    	videoHolder.setLayoutParams( lp );
					    	
					    	// Did motion begin already?
					    	if( !mp.isPlaying() ){
					    		// No, kickstart motion now
					    		mp.start();
					    	}
				        }
				    });
					
					// Catch completion event
					videoHolder.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion( MediaPlayer mp ) {
							if( movieDialog == null ){
								Log.w( "Agent Alice Movie Player", "Video completion called multiple times." );
							}
							else{
								// Close dialog
								resetHandler.removeCallbacks( resetSkipLabel );
								movieDialog.dismiss();
								movieDialog = null;
								
								// Invoke callback
								OnMovieFinished();
							}
				        }
				    });
					
				    // Catch errors
				    videoHolder.setOnErrorListener( new MediaPlayer.OnErrorListener() {
				    	@Override
						public boolean onError( MediaPlayer mp, int what, int extra ){
				    		// A completion or error arriving after the dialog was already closed
				    		// only logs.
				    		if( movieDialog == null ){
				    			Log.w( "Agent Alice Movie Player", "Video completion called multiple times." );
				    		}
				    		else{
				    			resetHandler.removeCallbacks( resetSkipLabel );
				
				    			// Close dialog
				    			movieDialog.dismiss();
				    			movieDialog = null;
				
				    			// Invoke callback
				    			OnMovieFinished();
				    		}
									
							return false;
						}
				    });
					
					// Zeig das Video
					movieDialog.show();

					// Starte das Video
					videoHolder.start();
				}
			}
		});
	}
}
