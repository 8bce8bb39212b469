package its.myapps.haircolorchanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.example.util.ImageSource;
import com.example.util.up_Model;
import com.google.a.a.a.l;
import com.startapp.android.publish.StartAppAd;
import its.myapps.haircolorchanger.adapters.MainColorAdapter;
import its.myapps.haircolorchanger.adapters.SubColorAdapter;

import java.io.IOException;

/**
 * Single editing screen. It loads the picked photo off the UI thread, then steps the user through
 * three stages: pick a color from the main and sub lists, adjust brightness, color and edge
 * smoothing, and hand the full-size render to SaveActivity.
 */
public class MainActivity extends Activity implements OnClickListener,
	OnCheckedChangeListener, OnSeekBarChangeListener {
	private String imagePath;

	private ImageSource imageHelper;
	private Color_View colorView;
	private BrushView brushView;
	
	
	private Animation slideInAnimation, fadeOutAnimation, slideOutAnimation,slideOutSubAnimation, fadeInAnimation;
	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * Layout, fonts, listeners and animations are set up before the image path is resolved, so an
	 * early finish() leaves no half-built view behind.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		// The help dialog reads helpTexts in pairs. Page i shows entries 2i and 2i+1, so this
		// order decides which two tips share a page.
		helpTexts[0] = getResources().getString(R.string.user_two_finger);
		helpTexts[1] = getResources().getString(R.string.user_one_finger);
		helpTexts[2] = getResources().getString(R.string.adjust_brush_size);
		helpTexts[3] = getResources().getString(R.string.use_distance_touch_to_color);
		helpTexts[4] = getResources().getString(R.string.move_finger_to_select);
		helpTexts[5] = getResources().getString(R.string.select_eraser_to_erase);
		verticalSeekBar = findViewById(R.id.vertical_Seekbar);
		Typeface typeface = Typeface.createFromAsset(getAssets(),"Fonts/BRUSHSCI.TTF"); 
		brushView = findViewById(R.id.b_rushView);
		((SeekBar) findViewById(R.id.dist_seek)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.color_seek)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.bright_seek)).setOnSeekBarChangeListener(this);
		((SeekBar) findViewById(R.id.smooth_seek)).setOnSeekBarChangeListener(this);
		((TextView)findViewById(R.id.color)).setTypeface(typeface);
		((TextView)findViewById(R.id.next)).setTypeface(typeface);
		((TextView)findViewById(R.id.paint_txt)).setTypeface(typeface);
		((TextView)findViewById(R.id.erase_txt)).setTypeface(typeface);
		((TextView)findViewById(R.id.done)).setTypeface(typeface);
		((TextView)findViewById(R.id.bright_txt)).setTypeface(typeface);
		((TextView)findViewById(R.id.color_txt)).setTypeface(typeface);
		((TextView)findViewById(R.id.smooth_txt)).setTypeface(typeface);
		findViewById(R.id.color).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.showColortxt).setOnClickListener(this);
		((CheckBox) findViewById(R.id.use_td)).setOnCheckedChangeListener(this);
		slideInAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.right_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		slideOutAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.right_out);
		slideOutSubAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.right_out);
		fadeInAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		colorView = findViewById(R.id.change_color_view);
		
		verticalSeekBar.setOnSeekBarChangeListener(this);
		imageHelper = new ImageSource(getApplicationContext());
		// The intent extra wins. The saved state is used only when there are no extras or the
		// extra is null or empty. This lets a recreated activity reload the same image.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			if (savedInstanceState != null) {
				imagePath = savedInstanceState.getString("IMAGE_PATH");
			} else {
				imagePath = null;
			}
		} else {
			imagePath = extras.getString("IMAGE_PATH");
			if ((imagePath == null || imagePath.equals(""))
					&& savedInstanceState != null) {
				imagePath = savedInstanceState.getString("IMAGE_PATH");
			}
		}
		// Without a path there is nothing to edit, so the activity closes.
		if (imagePath != null) {
			ImageLoadTask task = new ImageLoadTask(true, imagePath);
			task.execute(new String[]{imagePath});
		} else {

			finish();
		}
	
		((Horizontal_View) findViewById(R.id.horizontalList))
				.setAdapter(new MainColorAdapter(
						getApplicationContext()));
		((Horizontal_View) findViewById(R.id.horizontalList))
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The regex puts a newline after every character except the last, so "Red"
						// becomes "R\ne\nd", one letter per line.
						String colorName = MainColorAdapter.mainColorNames[position];
						((TextView) findViewById(R.id.showColortxt))
								.setText(colorName.replaceAll(".(?!$)",
										"$0\n"));
						((TextView) findViewById(R.id.showColortxt)).setBackgroundColor(Color.rgb(Integer.parseInt( MainColorAdapter.mainRgbValues[position].split(",")[0]),Integer.parseInt( MainColorAdapter.mainRgbValues[position].split(",")[1]),Integer.parseInt( MainColorAdapter.mainRgbValues[position].split(",")[2])));
						// If the sub list is already open it is hidden and then shown again, so
						// the slide-in restarts for the newly chosen main color.
						if(findViewById(R.id.Listsub).getVisibility()==View.VISIBLE){
							findViewById(R.id.Listsub).startAnimation(
									slideOutAnimation);
							findViewById(R.id.Listsub).setVisibility(
									View.GONE);
						}
						findViewById(R.id.Listsub).setVisibility(
								View.VISIBLE);
						findViewById(R.id.Listsub).startAnimation(
								slideInAnimation);
						((Horizontal_View) findViewById(R.id.horizontalListsub))
								.setAdapter(new SubColorAdapter(
										getApplicationContext(), position));
						((Horizontal_View) findViewById(R.id.horizontalListsub)).invalidate();
					
			
					}
				});
		((Horizontal_View) findViewById(R.id.horizontalListsub))
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
								// Each SubColorAdapter covers one slice of the presets. Its offset
								// plus the row position gives the global preset index.
								colorView.setPresetColor(((SubColorAdapter) parent.getAdapter()).offset
										+ position);
					}
				});
		// The counter starts at 1 and is raised on each launch while it is at most 5. The startup
		// help therefore appears on the first five launches, and the stored value stops at 6.
		tut_counter = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("tut_startup", 1);
		if(tut_counter <=5){
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("tut_startup", tut_counter+1).commit();
			findViewById(R.id.help_startup).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Starts true to match the settings panel being open. The back case uses it to restore the
	 * panel, because the color case always hides it.
	 */
	boolean settingsShown = true;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_txt:
		case R.id.settings:
			if(findViewById(R.id.settings_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.settings_linear).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.settings)).setImageResource(R.drawable.settings);
				settingsShown = false;
			}else{
				findViewById(R.id.settings_linear).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.settings)).setImageResource(R.drawable.settings_selected_ico);
				settingsShown = true;
			}
			break;
		case R.id.help:
			showHelpDialog();
			break;
		case R.id.color:
			// Drawing stays off while the color lists cover the image. The back case turns it on
			// again.
			colorView.setDrawEnabled(false);
			findViewById(R.id.horizontalList).setVisibility(View.VISIBLE);
			findViewById(R.id.horizontalList).startAnimation(slideInAnimation);
			findViewById(R.id.bottom_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.bottom_layout).startAnimation(fadeOutAnimation);
			findViewById(R.id.top_cat).setVisibility(View.INVISIBLE);
			findViewById(R.id.top_cat).startAnimation(fadeOutAnimation);
			findViewById(R.id.settings_linear).setVisibility(View.GONE);
			findViewById(R.id.top_cat1).setVisibility(View.VISIBLE);
			findViewById(R.id.top_cat1).startAnimation(fadeInAnimation);
			break;
		case R.id.back:
			colorView.setDrawEnabled(true);
			findViewById(R.id.horizontalList).setVisibility(View.GONE);
			findViewById(R.id.horizontalList).startAnimation(slideOutAnimation);
			if(findViewById(R.id.Listsub).getVisibility()==View.VISIBLE){
				findViewById(R.id.Listsub).setVisibility(View.GONE);
				findViewById(R.id.Listsub).startAnimation(slideOutSubAnimation);
			}
			findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_layout).startAnimation(fadeInAnimation);
			findViewById(R.id.top_cat1).setVisibility(View.GONE);
			findViewById(R.id.top_cat1).startAnimation(fadeOutAnimation);
			findViewById(R.id.top_cat).setVisibility(View.VISIBLE);
			findViewById(R.id.top_cat).startAnimation(fadeInAnimation);
			if(settingsShown)
				findViewById(R.id.settings_linear).setVisibility(View.VISIBLE);
			break;
		case R.id.next:
			findViewById(R.id.horizontalList).startAnimation(slideOutAnimation);
			findViewById(R.id.horizontalList).setVisibility(View.GONE);
				if(findViewById(R.id.Listsub).getVisibility()==View.VISIBLE){
					findViewById(R.id.Listsub).startAnimation(slideOutSubAnimation);
					findViewById(R.id.Listsub).setVisibility(View.GONE);
				}
			
			findViewById(R.id.bottom_layout1).setVisibility(View.VISIBLE);
			findViewById(R.id.bottom_layout1).startAnimation(fadeInAnimation);
			findViewById(R.id.top_cat1).setVisibility(View.GONE);
			findViewById(R.id.top_cat1).startAnimation(fadeOutAnimation);
			findViewById(R.id.top_cat2).setVisibility(View.VISIBLE);
			findViewById(R.id.top_cat2).startAnimation(fadeInAnimation);
			// Saved on entering the adjustment stage, after the color lists are closed.
			colorView.saveState();
			break;
		case R.id.paint:
			colorView.setEraseMode();
			((ImageView)findViewById(R.id.paint_img)).setImageResource(R.drawable.brush_selected_ico);
			((ImageView)findViewById(R.id.erase_img)).setImageResource(R.drawable.erase_ico);
			((TextView)findViewById(R.id.paint_txt)).setTextColor(Color.parseColor("#003cff"));
			((TextView)findViewById(R.id.erase_txt)).setTextColor(Color.WHITE);
			break;
		case R.id.erase:
			colorView.setPaintMode();
			((ImageView)findViewById(R.id.paint_img)).setImageResource(R.drawable.brush_ico);
			((ImageView)findViewById(R.id.erase_img)).setImageResource(R.drawable.erase_selected_ico);
			((TextView)findViewById(R.id.paint_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.erase_txt)).setTextColor(Color.parseColor("#003cff"));
			break;
		case R.id.showColortxt:
			findViewById(R.id.Listsub).startAnimation(slideOutSubAnimation);
			findViewById(R.id.Listsub).setVisibility(View.GONE);
			break;
		case R.id.help_startup:
			findViewById(R.id.help_startup).setVisibility(View.GONE);
			break;
		// The adjustment panels are hidden so that none is left open when the stage is entered
		// again.
		case R.id.back1:
			findViewById(R.id.bottom_layout1).setVisibility(View.INVISIBLE);
			findViewById(R.id.bottom_layout1).startAnimation(fadeOutAnimation);
			findViewById(R.id.horizontalList).setVisibility(View.VISIBLE);
			findViewById(R.id.horizontalList).startAnimation(slideInAnimation);
			findViewById(R.id.top_cat2).setVisibility(View.GONE);
			findViewById(R.id.top_cat2).startAnimation(fadeOutAnimation);
			findViewById(R.id.top_cat1).setVisibility(View.VISIBLE);
			findViewById(R.id.top_cat1).startAnimation(fadeInAnimation);
			findViewById(R.id.color_linear).setVisibility(View.GONE);
			findViewById(R.id.smooth_linear).setVisibility(View.GONE);
			findViewById(R.id.bright_linear).setVisibility(View.GONE);
			break;
		case R.id.done:
			// The bitmap is stored in the shared up_Model instance before SaveActivity is started,
			// so it is already set when that activity is created.
			up_Model.getInstance().setBitmap(colorView.renderFullSize());
			startActivity(new Intent(this, SaveActivity.class));
			break;
		// Bright, color and smooth work as exclusive tabs. All icons and labels are reset first,
		// the chosen panel is toggled, and the other two are hidden. Tapping an open tab closes it
		// and leaves nothing highlighted.
		case R.id.bright:
			((ImageView)findViewById(R.id.bright_img)).setImageResource(R.drawable.brightness);
			((ImageView)findViewById(R.id.color_img)).setImageResource(R.drawable.color);
			((ImageView)findViewById(R.id.edge_img)).setImageResource(R.drawable.edge_smooth);
			((TextView)findViewById(R.id.bright_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.color_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.smooth_txt)).setTextColor(Color.WHITE);
			if(findViewById(R.id.bright_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.bright_linear).setVisibility(View.GONE);
			}else{
				findViewById(R.id.bright_linear).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.bright_img)).setImageResource(R.drawable.brightness_selected);
				((TextView)findViewById(R.id.bright_txt)).setTextColor(Color.parseColor("#003cff"));
			}
			if(findViewById(R.id.smooth_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.smooth_linear).setVisibility(View.GONE);
			}
			if(findViewById(R.id.color_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.color_linear).setVisibility(View.GONE);
			}
			break;
		case R.id.color_btn:
			((ImageView)findViewById(R.id.bright_img)).setImageResource(R.drawable.brightness);
			((ImageView)findViewById(R.id.color_img)).setImageResource(R.drawable.color);
			((ImageView)findViewById(R.id.edge_img)).setImageResource(R.drawable.edge_smooth);
			((TextView)findViewById(R.id.bright_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.color_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.smooth_txt)).setTextColor(Color.WHITE);
			if(findViewById(R.id.color_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.color_linear).setVisibility(View.GONE);
			}else{
				findViewById(R.id.color_linear).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.color_img)).setImageResource(R.drawable.color_selected);
				((TextView)findViewById(R.id.color_txt)).setTextColor(Color.parseColor("#003cff"));
			}
			if(findViewById(R.id.smooth_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.smooth_linear).setVisibility(View.GONE);
			}
			if(findViewById(R.id.bright_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.bright_linear).setVisibility(View.GONE);
			}
			break;
		case R.id.smooth:
			((ImageView)findViewById(R.id.bright_img)).setImageResource(R.drawable.brightness);
			((ImageView)findViewById(R.id.color_img)).setImageResource(R.drawable.color);
			((ImageView)findViewById(R.id.edge_img)).setImageResource(R.drawable.edge_smooth);
			((TextView)findViewById(R.id.bright_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.color_txt)).setTextColor(Color.WHITE);
			((TextView)findViewById(R.id.smooth_txt)).setTextColor(Color.WHITE);
			if(findViewById(R.id.smooth_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.smooth_linear).setVisibility(View.GONE);
			}else{
				findViewById(R.id.smooth_linear).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.edge_img)).setImageResource(R.drawable.edge_smooth_selected);
				((TextView)findViewById(R.id.smooth_txt)).setTextColor(Color.parseColor("#003cff"));
			}
			if(findViewById(R.id.color_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.color_linear).setVisibility(View.GONE);
			}
			if(findViewById(R.id.bright_linear).getVisibility()==View.VISIBLE){
				findViewById(R.id.bright_linear).setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Six texts give three pages of two tips. helpImages holds one image per page, and the
	 * listeners wrap at 3. All three sizes must change together.
	 */
	String [] helpTexts = new String[6];
	int helpImages[] = new int[]{R.drawable.help_1,R.drawable.help_2,R.drawable.help_3};
	private int helpIndex = 0,helpTipOffset = 0,tut_counter = 0;
	/**
	 * Page index and tip offset live in fields, so they are reset here on every opening. The
	 * dialog always starts on page 1 of 3.
	 */
	protected void showHelpDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_help);
		
		dialog.setTitle(getResources().getString(R.string.tip) +": "+(1)+" "+getResources().getString(R.string.of)+" "+3);
		((ImageView)dialog.findViewById(R.id.app_img)).setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// wrapping back to the first page also resets the tip offset
				((ImageView)dialog.findViewById(R.id.app_img)).setImageResource(helpImages[(++helpIndex==3)?(helpIndex=helpTipOffset=0):helpIndex]);
				((TextView)dialog.findViewById(R.id.help_tip1)).setText(helpTexts[helpIndex+helpTipOffset]);
				((TextView)dialog.findViewById(R.id.help_tip2)).setText(helpTexts[helpIndex+ (++helpTipOffset)]);
				((TextView)dialog.findViewById(R.id.help_tip1)).setText(helpTexts[2*helpIndex]);
				((TextView)dialog.findViewById(R.id.help_tip2)).setText(helpTexts[2*helpIndex+1]);
				dialog.setTitle(getResources().getString(R.string.tip) +": "+(helpIndex+1)+" "+getResources().getString(R.string.of)+" "+3);
			}
		});
		// Set after the listeners are built but before the dialog is shown. Between clicks
		// helpTipOffset stays at helpIndex + 1.
		helpIndex = 0;
		helpTipOffset = 1;
		// Worked through from page 0 with offset 1: the first click gives page 1 and texts 2 and
		// 3, the next gives page 2 and texts 4 and 5. The third wraps to page 0 with offset 0, so
		// it shows texts 0 and 1 and leaves the offset at 1.
		dialog.findViewById(R.id.next_app).setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((ImageView)dialog.findViewById(R.id.app_img)).setImageResource(helpImages[(++helpIndex==3)?(helpIndex=helpTipOffset=0):helpIndex]);
				((TextView)dialog.findViewById(R.id.help_tip1)).setText(helpTexts[helpIndex+helpTipOffset]);
				((TextView)dialog.findViewById(R.id.help_tip2)).setText(helpTexts[helpIndex+ (++helpTipOffset)]);
				dialog.setTitle(getResources().getString(R.string.tip) +": "+(helpIndex+1)+" "+getResources().getString(R.string.of)+" "+3);
			}
		});
		dialog.findViewById(R.id.close).setOnClickListener( new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
			}
		});
		dialog.show();
		
	}
	SeekBar verticalSeekBar;
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Every seek bar goes to the color view. Only the brush size bar and the touch distance
		// bar also go to the brush preview.
		colorView.onProgressChanged(seekBar, progress, fromUser);
		if(seekBar.getId()==R.id.vertical_Seekbar || seekBar.getId()==R.id.dist_seek)
			this.brushView.onProgressChanged(seekBar, progress, fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		colorView.onStartTrackingTouch(seekBar);
		if(seekBar.getId()==R.id.vertical_Seekbar || seekBar.getId()==R.id.dist_seek)
			this.brushView.onStartTrackingTouch(seekBar);
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(seekBar.getId()==R.id.vertical_Seekbar || seekBar.getId()==R.id.dist_seek)
			this.brushView.onStopTrackingTouch(seekBar);
		colorView.onStopTrackingTouch(seekBar);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The touch distance setting is shown only while the option is checked. Both views switch
		// mode together, so the preview and the painting offset stay in step.
		if(buttonView.getId()==R.id.use_td){
			if(isChecked)
				findViewById(R.id.touch_dist).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.touch_dist).setVisibility(View.GONE);
			brushView.setDistanceYouch(isChecked);
			colorView.setOffsetMode(isChecked);
		}
		
	}
	@Override
	public void onStart() {
		super.onStart();
		l.a((Context) this).a(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		l.a((Context) this).b(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		startAppAd.onPause();
	}
	@Override
	public void onBackPressed() {
		// The first back press only closes the startup help. The exit prompt appears only when
		// that overlay is not showing.
		if(findViewById(R.id.help_startup).getVisibility()==View.VISIBLE){
			findViewById(R.id.help_startup).setVisibility(View.GONE);
		}else
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.exit)+"..?")
				.setMessage(getResources().getString(R.string.are_y_sure_d_exit))
				.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel
							}
						}).create().show();
	};
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate when the relaunch carries no usable IMAGE_PATH extra.
		outState.putString("IMAGE_PATH", imagePath);
	}

		/**
		 * Decodes and scales the image in the background and delivers it to the color view on the
		 * UI thread. A null result ends the activity.
		 */
		class ImageLoadTask extends AsyncTask<Object, Void, Object> {

			     public String filePath;

			  

			    @Override
			    protected Object doInBackground(Object... params) {
			    	
			    	// This cast works only because execute is given a String[]. Passing plain
			    	// Object arguments would throw ClassCastException.
			    	return decodeSampledBitmap((String[])params);
			    }

			    @Override
			    protected void onPostExecute(Object bit) {
			      
			    	showBitmap((Bitmap)bit);
			    }

			    public ImageLoadTask(boolean from_uri, String  path) {
			    	this.filePath = path;
			    }

			   
				
				protected Bitmap decodeSampledBitmap(String... paths) {		
					String imagePath = paths[0];
					return decodeSampledBitmap(imagePath);
				}

				public Bitmap decodeSampledBitmap(String path) {
						path = resolveFilePath(path);
						Log.e("FILE_PATH", path);
					  Bitmap imgBitmap = null;
					  // Target box is 612 x 816, a 3:4 portrait.
					  float res_w = 612;
					  float res_h = 816;
					  BitmapFactory.Options options = new BitmapFactory.Options();
					  options.inJustDecodeBounds = true;		
					  BitmapFactory.decodeFile(path, options);
					  int fileHeight = options.outHeight;
					  int fileWidth = options.outWidth;
					  float o_ratio = (float) fileWidth / fileHeight;
					  float f_ratio = res_w/res_h;
					  
					  int nw, nh;
					  // Images larger than the box are fit inside it with their aspect ratio kept.
					  // A 4000 x 3000 photo becomes 612 x 459, a 1000 x 4000 photo becomes 204 x
					  // 816, and a 3000 x 4000 photo becomes exactly 612 x 816. Smaller images
					  // keep their own size.
					  if ((fileHeight > res_h) || (fileWidth > res_w)) {
					  	if (o_ratio < f_ratio) {
							nh = (int) res_h;
							nw = (int) (fileWidth * (res_h / fileHeight));
					  	} else if (o_ratio > f_ratio) {
							nw = (int) res_w;
							nh = (int) (res_w/fileWidth*fileHeight);
					  	} else {
							nw = (int) res_w;
							nh = (int) res_h; 
						}
					  } else {
					  	nw = fileWidth;
					  	nh = fileHeight;
					  }
					  // Subsampling only shrinks the decode to cut memory use. The exact nw x nh
					  // size comes from the canvas scale below.
					  options.inSampleSize = ImageSource.calculateInSampleSize(options, nw, nh);
					  options.inJustDecodeBounds = false;
					  options.inDither = false;
					  options.inPurgeable = true;
					  options.inInputShareable = true;
					  options.inTempStorage = new byte[16 * 1024];	 
					  
					  try {			
					    imgBitmap = BitmapFactory.decodeFile(path,options);
					  }catch(OutOfMemoryError e){
					    e.printStackTrace();
					  }
					  // An unreadable file or an out-of-memory decode ends up here. showBitmap
					  // turns the null into a toast and closes the activity.
					  if (imgBitmap == null) return null;
					  
					  
					  Bitmap result = null;		
						  try {
						    result = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
						  } catch (OutOfMemoryError e) {		  
						    e.printStackTrace();
						  }	
						  // After the real decode, options.outWidth and outHeight hold the sampled
						  // bitmap's size. These factors therefore map the decoded bitmap onto
						  // exactly nw x nh.
						  float scaleX = (float) nw /(float) options.outWidth;
						  float scaleY = (float) nh /(float) options.outHeight;
						  float pivotX = (float) nw /2;
						  float pivotY = (float) nh /2;
						  Matrix matrix = new Matrix();
						  matrix.setScale(scaleX, scaleY,pivotX,pivotY);
						  Canvas canvas = new Canvas(result);
						  canvas.setMatrix(matrix);
						  // The bitmap is drawn centred on the pivot, and the matrix scales about
						  // that same point. The scaled image fills the result with no offset.
						  canvas.drawBitmap(imgBitmap,pivotX - (imgBitmap.getWidth() / 2),pivotY - (imgBitmap.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));	
								  try {
									    ExifInterface exif = new ExifInterface(path);
									    int exifOrientation = exif.getAttributeInt(
									            ExifInterface.TAG_ORIENTATION,
									            ExifInterface.ORIENTATION_UNDEFINED);
									    Log.d("EXIF", "Exif: " + exifOrientation);
									    Matrix matrix1 = new Matrix();	    	  								   
									    // Only the three pure rotations are handled. Mirrored or
									    // transposed EXIF orientations pass through unrotated. A
									    // 90 or 270 rotation swaps the output to nh x nw.
									    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
									        matrix1.postRotate(90);
									        Log.d("EXIF", "Exif: " + exifOrientation);
									    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
									        matrix1.postRotate(180);
									        Log.d("EXIF", "Exif: " + exifOrientation);
									    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
									        matrix1.postRotate(270);
									        Log.d("EXIF", "Exif: " + exifOrientation);
									    }
									    result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix1, true);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
						    
						
					 
					return result;
					}
				/**
				 * Accepts either a content URI or a plain path. The media store DATA column is
				 * used when present and not null. Otherwise, with no cursor, no row, no column or
				 * a null value, the URI's own path is used.
				 */
				private String resolveFilePath(String path) {
					String [] filePathColumn = { MediaStore.Images.Media.DATA };
					Uri imageUri = Uri.parse(path);
					Cursor c = MainActivity.this.getContentResolver().query(imageUri,null, null, null, null);
					if(c == null){
						path = imageUri.getPath();
					}else{
						boolean found = c.moveToFirst();
						int column = c.getColumnIndex(filePathColumn[0]);
						path = found && column >= 0 && !c.isNull(column) ? c.getString(column) : imageUri.getPath();
						c.close();
					}
					return path;
				}
			         

			    /**
			     * Runs on the UI thread through onPostExecute.
			     */
			    protected void showBitmap(Bitmap rotatedBitmap) {
			    	 super.onPostExecute(rotatedBitmap);
					    if(rotatedBitmap!=null){
					    	colorView.setImageBitmap(rotatedBitmap);
					    	colorView.setImage(rotatedBitmap, (type, enabled) -> { });
					    }else{
					    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_loading_img), 1000).show();
					    	finish();
					    }
				}

			   

			}

}
