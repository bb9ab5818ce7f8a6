/*
 * Shows one note, loads it from the database through RecordDao or from a content URI, and writes
 * it back when the screen pauses or the user presses back while editing. The static fields hold
 * the current note's id, title, color index, checkbox string and the editing/changed flags, and
 * the touch listener, text watcher, dialogs and saveNote all share them. After each draw,
 * LinedEditText calls onDrawFinished, which builds one CheckBox per line from AppConfig.lineCount
 * and AppConfig.lineHeight. onResume sets AppConfig.checkboxCount to -1 so that the next draw
 * rebuilds those boxes. A double tap turns editing on by restoring the KeyListener that
 * disableEditing removed, and saveNote writes only when the changed flag is set.
 */
package com.alsavik.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class NoteActivity extends Activity implements LinedEditText.OnDrawFinishedListener{
	
	// theme colors, indexed by colorIndex
	private static Integer[] iconColors = {-16764058, -16751104, -3407872, -6724045, -4718408, -16729974, -6053120, -26368, -13619152};
	
	/**
	 * The four color arrays have nine entries each, so colorIndex runs from 0 to 8. This one
	 * colors the action bar and the ruled lines of noteText.
	 */
	private static Integer[] actionBarColors = {-5061935, -5058126, -1002830, -2043454, -1395990, -5051684, -1842254, -8014, -4079167};
	
	/**
	 * Background of the note text and of its container.
	 */
	private static Integer[] backgroundColors = {-1314829, -1313813, -267285, -659221, -527377, -1640205, -1312267, -2069, -1118482};
	
	/**
	 * Color of the note text itself.
	 */
	private static Integer[] textColors = {-16770509, -16764160, -10092544, -11783398, -10747812, -16753595, -11382272, -8369152, -15198184};
	
	/**
	 * Set in onCreate from the screen density and used to scale the 32 px color swatch, so 1.5
	 * gives a 48 px icon. Densities outside the switch keep the previous static value.
	 */
	private static double densityScale = 1;

	/**
	 * Index into all four color arrays. New and imported notes start at 8, and the picker sets it
	 * to the clicked grid position.
	 */
	private static int colorIndex = 0;
	
	/**
	 * A value of 0 means the note has no database row yet. saveNote then inserts one and keeps the
	 * returned id.
	 */
	private static int noteId = 0;
	
	/**
	 * Taken from the record's time column, and 0 for new or imported notes.
	 */
	private static int noteTime = 0;
	
	/**
	 * Set by loading, by the rename dialog, or by the text watcher from the first 64 characters.
	 */
	private static String noteTitle = "";
	
	/**
	 * One character per line, where '1' means ticked and '0' means clear. It is read from the
	 * data4 column, and onDrawFinished refreshes it from the boxes on screen.
	 */
	private static String checkboxState = "";
	
	/**
	 * Assigned in onCreateOptionsMenu, so updateMenuIcon depends on the menu having been created
	 * first.
	 */
	private static MenuItem colorMenuItem;

	/**
	 * True while noteText has its KeyListener, so typing changes the text.
	 */
	private static boolean editing = false;
	
	/**
	 * Set by text, checkbox, color and title changes. saveNote writes only when it is true and
	 * clears it afterwards.
	 */
	private static boolean changed = false;

	/**
	 * Set by the rename dialog so the text watcher stops replacing the title. saveNote clears it
	 * again.
	 */
	private static boolean titleLocked = false;

	/**
	 * Read from the "pref1" preference. When true, a back press while editing saves and also
	 * closes the screen.
	 */
	private static boolean exitOnBack = false;

	/**
	 * Comes from the "fontsize" string preference, with 0 replaced by 24. It sizes both the note
	 * text and the checkboxes.
	 */
	Integer fontSize = 24;
	
	EditText titleEditor;

	LinedEditText noteText;

	LinearLayout checkboxGroup;

	TextView hintView;
	
	Dialog colorDialog;
	
	RecordDao recordDao;
	
	Context context;
	
	RelativeLayout noteContainer;
	
	/**
	 * Holds the KeyListener removed while editing is off, and enableEditing puts it back.
	 */
	KeyListener savedKeyListener;
	
	/**
	 * Display size in pixels, filled in onCreate. The color picker sizes its cells from the
	 * shorter side.
	 */
	Point screenSize;
	
	public static Map<String, String> extras = new HashMap<String, String>();
	
	ActionMode.Callback actionModeCallback = null;
	
	boolean checkboxesLoaded = true;
	public static String pendingText = "";
	
	/**
	 * Created with the activity and used to post the delayed keyboard toggle after the rename
	 * dialog opens.
	 */
	Handler handler = new Handler();
	
	/**
	 * Makes the text read-only by removing its KeyListener and hiding the cursor;
	 * setTextIsSelectable in onCreate still lets text be selected. With save true, saveNote runs,
	 * and it writes only if something changed.
	 */
	private void disableEditing(Boolean save){

		editing = false;
		savedKeyListener = noteText.getKeyListener();
		noteText.setKeyListener(null);
		noteText.setCursorVisible(false);
		
		if(save) saveNote();
	}
	
	/**
	 * Applies the four colors at colorIndex. The invalidate call makes LinedEditText redraw its
	 * lines in the new color.
	 */
	private void applyTheme(){
	
		noteText.setBackgroundColor(backgroundColors[colorIndex]);
		noteText.setTextColor(textColors[colorIndex]);
		noteText.setLineColor(actionBarColors[colorIndex]);
		noteText.invalidate();
		hintView.setTextColor(iconColors[colorIndex]);
		noteContainer.setBackgroundColor(backgroundColors[colorIndex]);
		getActionBar().setBackgroundDrawable(new ColorDrawable(actionBarColors[colorIndex]));
	}
	
	private void updateMenuIcon(){
		
		// For example, a densityScale of 2 gives a 64 by 64 px swatch filled with the icon color.
		int iconSize = (int) (32 * densityScale); // scale icon
		Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		b.eraseColor(iconColors[colorIndex]);
		
		BitmapDrawable d = new BitmapDrawable(getResources(), b);
		
		colorMenuItem.setIcon(d);
	}
	
	private void showColorPicker(){

		showColorDialog();
	}
	
	/**
	 * Inflates a grid of swatches and shows it in an AlertDialog. The dialog is kept in
	 * colorDialog so the click handler can dismiss it, and the method returns the shown dialog.
	 */
	private Dialog showColorDialog(){
			
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.color_dialog, (ViewGroup)findViewById(R.id.layout_root));
	    GridView gridview = (GridView) layout.findViewById(R.id.gridview);
	    
	    // Each cell is a fifth of the shorter screen side, so a 1080 by 1920 screen gives 216 px
	    // cells.
	    Integer shorterSide = screenSize.x < screenSize.y ? screenSize.x : screenSize.y;
	    gridview.setAdapter(new ColorAdapter(this, shorterSide/5, iconColors));
	    
	    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {              
	        	// The grid position maps straight to colorIndex because the adapter is built from
	        	// iconColors in the same order.
	        	colorIndex = position;
	        	
	        	colorDialog.dismiss();
	        	
	        	applyTheme();
	        	updateMenuIcon();
	        	
	        	// Marks the note so saveNote stores the new color index.
	        	changed = true;
	        } // onItemClick
	    });
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setView(layout);
		
		colorDialog = builder.create();
		
		colorDialog.show();

		return colorDialog;
	}

	/**
	 * Reattaches the saved KeyListener and forces the soft keyboard open with SHOW_FORCED.
	 */
	private void enableEditing(){

		editing = true;
		noteText.setKeyListener(savedKeyListener);
		noteText.setCursorVisible(true);
		
		InputMethodManager imgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	/**
	 * Does nothing but clear titleLocked unless changed is set. Otherwise it collects the checkbox
	 * states, inserts or updates the row with the current time in seconds, shows a toast, stores
	 * the note id in preferences and may start a backup.
	 */
	private void saveNote(){		

		if(changed){
			
			recordDao.open();

			// update note
			String checkboxValues = "";
			
			// Looks up the boxes by the tags cb0, cb1 and so on that onDrawFinished sets. With
			// three lines and only the middle box ticked, the string is "010".
			for(int i = 0 ; i < AppConfig.lineCount ; i++){
				
				CheckBox cb = (CheckBox)checkboxGroup.findViewWithTag("cb" + i);
				
				checkboxValues += (cb.isChecked()) ? "1" : "0";
			}

			AppConfig.log("CHECKBOXES" + checkboxValues);
			
			// A new note is inserted only when its text is not empty. With empty text, noteId
			// stays 0, yet changed is still cleared below.
			if(noteId == 0){
				// save new note
				if(this.noteText.getText().toString().length() > 0)
				noteId = recordDao.insertRecord(noteTitle, this.noteText.getText().toString(), 1, colorIndex, checkboxValues, System.currentTimeMillis()/1000);
			}else{
				// update existing note
				recordDao.updateRecord(noteId, noteTitle, this.noteText.getText().toString(), 1, colorIndex, checkboxValues, System.currentTimeMillis()/1000);
			}
			
			recordDao.close();
			
			Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edSaved), Toast.LENGTH_SHORT).show();
			
			// Clearing the flag here keeps the onPause after a back-press save from writing the
			// same note again.
			changed = false;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = prefs.edit();
			// onCreate reads this id back, so reopening the screen shows the same record.
			edit.putInt("currentNoteId", noteId);
			edit.putBoolean("changes", true);
			
			// A backup runs at most once per AppConfig.BACKUP_INTERVAL_SECONDS. Both sides of the
			// comparison are in seconds.
			if(prefs.getLong("lastBackup", 0) < System.currentTimeMillis()/1000-AppConfig.BACKUP_INTERVAL_SECONDS){
				AppConfig.log("Backing up");
				// Stored in seconds, like the comparison above. With a lastBackup of 1000 and an
				// interval of 3600, the next backup happens once the clock passes 4600.
				edit.putLong("lastBackup", System.currentTimeMillis()/1000);
				(new BackupManager()).backupDatabase("");
			}
			
			// A single commit writes the note id, the changes flag and any new backup time
			// together.
			edit.commit();
		}
		
		titleLocked = false;
	}
	
	/**
	 * Opens a dialog with an EditText prefilled with the current title. OK stores the typed title,
	 * shows it, locks it against automatic titling and marks the note changed. Cancel leaves
	 * everything as it was.
	 */
	private void showRenameDialog(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
		builder.setTitle(R.string.edTitle);

		// Set up the input
		titleEditor = new EditText(this);
		
		titleEditor.setText(this.getTitle());
		titleEditor.setSelectAllOnFocus(true);
		// setSelectAllOnFocus selects the whole title once the field gains focus; until then, the
		// cursor sits at the end.
		titleEditor.setSelection(titleEditor.getText().length());//moves cursor to the end
		titleEditor.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(titleEditor);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
					// While this is set, afterTextChanged stops overwriting the title, until the
					// next saveNote.
					titleLocked = true;
					
					noteTitle = titleEditor.getText().toString();
					setTitle(noteTitle);
					
					changed = true;
		           }
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        }
		});

		builder.show();
	}
	
    /**
     * Checkboxes are built only when AppConfig.checkboxCount differs from AppConfig.lineCount.
     * The last line sets them equal, so later redraws skip this block until onResume sets
     * checkboxCount to -1 again.
     */
    @Override
	public void onDrawFinished() {
		
		// create checkboxes
	    if(AppConfig.checkboxCount != AppConfig.lineCount){
	    	// set initial checkbox y position
	    	checkboxGroup.setPadding(10, 0 + noteText.getScrollY() * -1, 0, 0);
	    	
	    	// Marks the boxes as being rebuilt; onResume sets this back to true.
	    	checkboxesLoaded = false;
	    	
	    	AppConfig.log("Lines" + AppConfig.lineHeight);
	    	
	        // The box edge comes from AppConfig.lineHeight, truncated to whole pixels.
	        int checkBoxSize = (int)AppConfig.lineHeight;
	    	
	    	// A rebuild replaces the boxes on screen and keeps the states they show.
	    	if(checkboxGroup.getChildCount() > 0){
	    		// Reads the ticks currently on screen before the views are removed, so a rebuild
	    		// after a line-count change keeps them. For example, three boxes with the first
	    		// ticked give "100".
	    		checkboxState = "";
	    		for(int i = 0 ; i < checkboxGroup.getChildCount() ; i++) checkboxState += ((CheckBox)checkboxGroup.getChildAt(i)).isChecked() ? "1" : "0";
	    		// Clearing the group first leaves it with exactly lineCount boxes after the loop
	    		// below.
	    		checkboxGroup.removeAllViews();
	    	}
	    	
	    	while(checkboxState.length() < AppConfig.lineCount) checkboxState = checkboxState + "0";
	        
	        // Before this, checkboxState is padded with '0' up to AppConfig.lineCount
	        // characters, so with a count of 3, "1" becomes "100".
	        LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
	        		checkBoxSize, checkBoxSize);
	        
			// Every box is lineHeight pixels square, which lets the boxes line up with the ruled
			// lines. Its tag cb + i is the key that saveNote uses to read it back.
			for (int i = 0; i < AppConfig.lineCount ; i++) {
				
				CheckBox checkBox = new CheckBox(this);
				checkBox.setTag("cb" + i);//as a flag
				checkBox.setLayoutParams(new LinearLayout.LayoutParams(
		        		boxParams));
				checkBox.setTextSize(fontSize);
				checkBox.setChecked(false);
				
				// Ticks the box when the matching character of the padded checkboxState is '1'.
				if(checkboxState.length() > i && checkboxState.charAt(i) == '1')checkBox.setChecked(true);
				
				// Ticking or clearing any box marks the note as changed so saveNote stores the new
				// state string.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				    @Override
				    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				        changed = true;
				    }
				});
				
				checkboxGroup.addView(checkBox);
			}
	    }
	    
	    // Runs on every draw, so the block above repeats only when the line count changes or
	    // onResume sets -1.
	    AppConfig.checkboxCount = AppConfig.lineCount;
	}
    
    // Dispatches a synthetic touch-down event to the note text
    public void simulateTap(){
		
		// The event time is 200 ms after the down time, and the event is placed at (0, 0) of the
		// view.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 200;
		
		MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);
		noteText.dispatchTouchEvent(motionEvent);
		
		// Returns the MotionEvent to its pool once the view has handled it.
		motionEvent.recycle();

    }

    /**
     * Time in ms of the last ACTION_DOWN that counted as a first tap or a double tap. It starts at
     * construction time.
     */
    public long lastTouchTime = System.currentTimeMillis();//initial
    public long touchDelta = 0;
    
    /**
     * On every touch, it shifts checkboxGroup's top padding to minus the text's scroll offset, so
     * scrolling 120 px gives -120 and the boxes move with the lines. Taps are paired by hand: an
     * ACTION_DOWN more than 500 ms after the last counted one is a first tap, and one 51 to 500 ms
     * after it is a double tap. For example, downs at 0 and 300 ms form a double tap.
     */
    public class TouchListener implements View.OnTouchListener {
    	@Override
        public boolean onTouch(View noteText, MotionEvent event) {
    		// set initial checkbox y position
	    	checkboxGroup.setPadding(10, 0 + noteText.getScrollY() * -1, 0, 0);
    		
    		// handle double tap manually
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				touchDelta = System.currentTimeMillis() - lastTouchTime;
				
				// A first tap only records its time, and returning false lets the EditText handle
				// it normally.
				if(touchDelta > 500){
					
					lastTouchTime = System.currentTimeMillis();
					return false;
				}else if(touchDelta > 50){// double tap
					
					// A double tap turns editing on only when it is off, and otherwise just
					// consumes the event.
					if(!editing){
						
						Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edStarted), Toast.LENGTH_SHORT).show();
						enableEditing();
						hintView.setText(R.string.edType);
					}
					
					lastTouchTime = System.currentTimeMillis();
					
					// Consuming the second tap stops the EditText from handling it.
					return true;
				}
			}
    		
    		// A down within 50 ms, or any other action, is passed on without changing
    		// lastTouchTime.
    		return false;
        }
    }
    
    /**
     * The first back press while editing saves, makes the text read-only and stays on the screen,
     * unless exitOnBack is set. A back press while not editing finishes, and onPause then saves
     * any pending change.
     */
    public void onBackPressed() {
    	if(editing){
    		disableEditing(true);
    		hintView.setText(R.string.edTap);
    		
    		if(!exitOnBack) return;
    	}

        finish();
    }
    
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_note);
		
		getActionBar().setDisplayShowHomeEnabled(false);
		
		context = this;

		recordDao = new RecordDao(this);
		
		noteText = (LinedEditText)findViewById(R.id.noteText);
		
		checkboxGroup = (LinearLayout)findViewById(R.id.checkboxGroup); 
		
		hintView = (TextView)findViewById(R.id.noteHint);
		noteContainer = (RelativeLayout)findViewById(R.id.noteCont);
		
		// check shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Id of the note last saved or opened. A value of 0 starts a new note.
		noteId = prefs.getInt("currentNoteId", 0);
		
		exitOnBack = prefs.getBoolean("pref1", false);
		
		fontSize = Integer.valueOf(prefs.getString("fontsize", "24"));
		
		// Guards against a stored size of 0, which would make the text invisible.
		if(fontSize == 0) fontSize = 24;
		
		noteText.setTextSize(fontSize);
		
		// set EditText draw listener
		noteText.setOnDrawFinishedListener(this);
		
		// note opened from an external file
		if (getIntent().getData() != null && savedInstanceState == null) {
			// An imported note is treated as new and unsaved. Setting changed to true makes
			// onPause insert it as a fresh record.
			noteId = 0;
	        // set default vals
	        noteTitle = getResources().getString(R.string.edImported);
			setTitle(noteTitle);
	  		colorIndex = 8;
	  		noteTime = 0;
	  		checkboxState = "";
	  		// Imported text opens read-only until the user double taps.
	  		savedKeyListener = noteText.getKeyListener();
	  		noteText.setKeyListener(null);
	  		noteText.setCursorVisible(false); // set cursor invisible
			editing = false;
			changed = true;
	  		
	        try { 
	        	
	        	// The text is read line by line, and each line gets the system line separator
	        	// appended, so it ends with a trailing separator.
	        	InputStream inputStream = getContentResolver().openInputStream(getIntent().getData());
	        	
	            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuilder sb = new StringBuilder();
	            String line = "";
	            String NL = System.getProperty("line.separator");
	            
	            while ((line = reader.readLine()) != null) sb.append(line).append(NL);
	            
	            noteText.setText(sb.toString());
	            
	            reader.close(); 
	        	
	        } catch (FileNotFoundException e) { e.printStackTrace();
	        	// failed to load
	        	Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edImportFail), Toast.LENGTH_LONG).show();
	        } catch (IOException e) { e.printStackTrace();
	        	// failed to load
	        	Toast.makeText(getApplicationContext(), context.getResources().getString(R.string.edImportFail), Toast.LENGTH_LONG).show();
	        }
        }else{
	    	// Opens the stored note read-only with the "tap" hint.
	    	if(prefs.getInt("currentNoteId", 0) != 0){ // use previous noteId
	    		hintView.setText(R.string.edTap);
				
				recordDao.open();
				
				// Reads columns ht, bt, data2, data4 and time from the first row. If there is no
				// row, the static fields keep their earlier values.
				Cursor c = recordDao.getRecordFull(noteId);
				
				if(c.moveToNext()){
					
			  		noteTitle = c.getString(c.getColumnIndexOrThrow("ht"));
			  		
			  		setTitle(noteTitle);
			  		noteText.setText(c.getString(c.getColumnIndexOrThrow("bt")));
			  		colorIndex = c.getInt(c.getColumnIndexOrThrow("data2"));
			  		checkboxState = c.getString(c.getColumnIndexOrThrow("data4"));
			  		noteTime = c.getInt(c.getColumnIndexOrThrow("time"));
				}
				
				c.close();
				
				recordDao.close();
				
				savedKeyListener = noteText.getKeyListener();
		  		noteText.setKeyListener(null);
		  		noteText.setCursorVisible(false); // set cursor invisible
				editing = false;
	
	    	}else{
	    		// A brand-new note starts in edit mode with an empty title, color index 8 and no
	    		// checkbox ticks.
	    		hintView.setText(R.string.edType);
	    		
	    		// set default vals
		  		noteTitle = "";
		  		setTitle(noteTitle);
	    		colorIndex = 8;
	    		noteTime = 0;
	    		checkboxState = "";
				editing = true; // enable editing
	    	}
			
			// The static flag may still hold a value from an earlier instance. The text watcher is
			// added only later, so the setText calls above do not set it.
			changed = false;
		}
		
		// return rateCounter val
		Integer rateCounter = prefs.getInt("rateCounter", 0);
		
		//save current note & increment rateCounter
		SharedPreferences.Editor edit = prefs.edit();
		// Stores the text as loaded, which is the baseline that the revert menu item restores.
		edit.putString("currentNote", noteText.getText().toString());
		// The counter goes up once per onCreate, and the rating dialog appears when it reads 100,
		// 1000 or 10000.
		edit.putInt("rateCounter", rateCounter+1);
		edit.commit();
		
		AppConfig.log("rateCounter"+rateCounter);
		
		// rateAlert
		if(rateCounter == 100 || rateCounter == 1000 || rateCounter == 10000){
			
			// ask the user to rate the app
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
					
			// Setting Dialog Title
			alertDialog.setTitle(R.string.set17);
			
			// Setting Dialog Message
			alertDialog.setMessage(R.string.set18);
			
			// Opens the store page through a market: URI with ACTION_VIEW.
			alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.checklist"));
					startActivity(browserIntent);
				}
			});
			
			 // Setting Negative "NO" Button
	        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						        }
					    });
					    
					    alertDialog.show();
				
		}
		
		// initialize density/res multiplier
    	int densityDpi = getResources().getDisplayMetrics().densityDpi;
		// Maps the density bucket to the icon scale, for example xhigh to 2.
		switch (densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
		    	densityScale = 0.75;
		        break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		    	densityScale = 1;
		        break;
		    case DisplayMetrics.DENSITY_HIGH:
		    	densityScale = 1.5;
		        break;
		    case DisplayMetrics.DENSITY_XHIGH:
		    	densityScale = 2;
		    	break;
		    case DisplayMetrics.DENSITY_XXHIGH:
		    	densityScale = 3;
		        break;
		}
		
		// get screen size
		Display display = getWindowManager().getDefaultDisplay();
		
        screenSize = new Point();
        display.getSize(screenSize);

		// apply note colors
	  		applyTheme();
	  	
	  	// Handles double taps and keeps the checkboxes aligned with the scrolled text.
	  	noteText.setOnTouchListener(new TouchListener());
        
		// Lets the user select and copy text even after the KeyListener is removed.
		noteText.setTextIsSelectable(true);
		// Returning false leaves the default long-press selection in place; only the hint text
		// changes.
		noteText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	hintView.setText(R.string.edCopyMode);
                return false;
            }
		});
		
	  	// derive the title from the text and mark the note as changed
	  	noteText.addTextChangedListener(new TextWatcher() {
            	
			@Override
			public void afterTextChanged(Editable s) {
				
				// Titles come from the text only for notes not yet saved whose title was not
				// renamed. The title is the first 64 characters, so a 100-character text gives 64.
				if(noteId == 0 && !titleLocked){
					
					noteTitle = noteText.getText().toString().length() > 64 ? noteText.getText().toString().substring(0, 64) : noteText.getText().toString();
					
					// Capitalizes the first character only while editing. Otherwise, the shown
					// title is cleared even though noteTitle keeps the text.
					if(editing && noteText.getText().toString().length() > 0){
						noteTitle = noteTitle.substring(0, 1).toUpperCase() + noteTitle.substring(1);
						
						setTitle(noteTitle);
					} else setTitle("");
				}
				
				// Every text change sets this, including the revert dialog's setText, so the next
				// save writes the reverted text.
				changed = true;
				hintView.setText(R.string.edBack);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
        });
		
		// Fades the hint from full to half opacity over 3 seconds.
		Animation anim = new AlphaAnimation(1.0f, 0.5f);
	    anim.setDuration(3000);
	    anim.setAnimationListener(new Animation.AnimationListener() 
	    {
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	// Keeps the hint at half opacity after the animation ends, since the animation's
	        	// own alpha stops applying then.
	        	hintView.setAlpha(0.5f);
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }
	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	    });
	    
	    hintView.setAnimation(anim);
	}// onCreate()

        @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        }

	/**
	 * Inflates the menu and gives item 0 a swatch in the current icon color. It keeps that item in
	 * colorMenuItem so updateMenuIcon can recolor it after a pick.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		int iconSize = (int) (32 * densityScale); // scale icon
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.note, menu);

		// generate color icon
		Bitmap b = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		b.eraseColor(iconColors[colorIndex]);
		
		BitmapDrawable d = new BitmapDrawable(getResources(), b);
		
		menu.getItem(0).setIcon(d);
		
		colorMenuItem = menu.getItem(0);
		
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.colorPicker:
				showColorPicker();
				return true;
				
			// Stops editing without saving, shows the copy hint and sends a synthetic tap to the
			// text.
			case R.id.copyNote:
		           if(editing) disableEditing(false);
		           hintView.setText(R.string.edCopyMode);
		           simulateTap();
		           return true;
				
			// Writes the text to note.txt in a SimpleNotes folder on external storage, then offers
			// it through a chooser as a file URI. If the write throws, a toast is shown and no
			// share happens.
			case R.id.shareNote:
					
		           //Creating the instance of file
		           File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleNotes/");

		           if(!file.exists()) file.mkdir();

		           String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleNotes/" + "note.txt";

		           try {
		        	   FileWriter fileWriter = new FileWriter(filePath);
				       BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				       bufferedWriter.write(noteText.getText().toString());
				       bufferedWriter.close();
		           } catch (FileNotFoundException e) {
		        	   e.printStackTrace();
		        	   Toast.makeText(context, getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
		        	   return true;
		           } catch (IOException e) {
		        	   e.printStackTrace();
		        	   Toast.makeText(context, getResources().getString(R.string.sdNo), Toast.LENGTH_SHORT).show();
		        	   return true;
		           }

		           Uri fileUri = Uri.fromFile(new File(filePath));//file://
		   
		           Intent shareIntent = new Intent();
		           shareIntent.setAction(Intent.ACTION_SEND);
		           shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri );
		           shareIntent.setType("text/txt");
		   
		           startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
		           
		           File deleteFile = new File(filePath);
		           deleteFile.exists();

				return true;
				
			// Asks for confirmation only when there are unsaved changes. Yes restores the text
			// stored as "currentNote" in onCreate.
			case R.id.revertNote:
			
			if(changed){
				
				new AlertDialog.Builder(this).
						setTitle(R.string.warning).
						setMessage(R.string.edRevertMsg).
		                setIcon(R.drawable.ic_dialog_alert).
		                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    // do something when the button is clicked
		                    public void onClick(DialogInterface arg0, int arg1) {
		                        
		                    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		                     
		                    	noteText.setText(prefs.getString("currentNote", ""));

		                     	}
		                 }).setNegativeButton(android.R.string.no, null).show();
						
					}else
						
						Toast.makeText(context, getResources().getString(R.string.edNothRevertMsg), Toast.LENGTH_SHORT).show();
				
				return true;
						
			// After confirmation, it resets the stored note id to 0 so the next open starts a new
			// note, then deletes the row. Clearing changed before finish means the following
			// onPause writes nothing.
			case R.id.deleteNote:
				new AlertDialog.Builder(this).
						setTitle(R.string.warning).
						setMessage(R.string.removeRec).
		                setIcon(R.drawable.ic_dialog_alert).
		                setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                    // do something when the button is clicked
		                    public void onClick(DialogInterface arg0, int arg1) {
		                        
		                    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		                     	SharedPreferences.Editor edit = prefs.edit();
		                     	edit.putBoolean("changes", true);
		                     	edit.putInt("currentNoteId", 0);
		                     	edit.commit();
		                     	
		                     	recordDao.open();
		                        recordDao.deleteRecord(noteId);
		                        recordDao.close();
		                        
		                        changed = false;
								
								finish();
								  
		                     	}
		                 }).setNegativeButton(android.R.string.no, null).show();
							
				return true;
			
			// The keyboard toggle is posted 500 ms later so that it runs after the rename dialog
			// is on screen.
			case R.id.renameNote:
				
				showRenameDialog();
				
				//to have keyboard show
					final Runnable r = new Runnable()
					{
					    public void run() 
					    {
					    	InputMethodManager imgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					    }
					};
					handler.postDelayed(r, 500L);
					
				return true;
			
			case R.id.search:return true;
			
			case R.id.help:
				
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://notes.example/apps/en/help_call_recorder")));
				
				return true;
					
			case R.id.settings:
				
				startActivity(new Intent(getApplicationContext(), Settings.class));
				
				return true;
				
			// Any other item closes the screen and then falls through to the super call.
			default:
				finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves on every pause, including the one after finish. saveNote returns early when nothing
	 * changed.
	 */
	@Override
	protected void onPause() {
		
		saveNote();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {

		// -1 differs from any line count, so the next onDrawFinished rebuilds the boxes. The ticks
		// survive because the rebuild reads them from the existing views first.
		AppConfig.checkboxCount = -1;
		checkboxesLoaded = true;
		
		AppConfig.log("LIST CHECKBOXES"+checkboxState);
		
		super.onResume();
    }
}
