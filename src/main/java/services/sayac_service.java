/*
 * Runs a floating timer over other apps that shows the minutes and seconds since the last start
 * command, redrawn every 500 ms by a self-reposting Runnable on a main-thread Handler.
 * onStartCommand receives actions from elsewhere in the app: it resets the start time and restarts
 * the loop, stops the loop, destroys the service, or re-reads one preference and reapplies it to
 * the overlay views. Each tick, updateTime writes the shared elapsedtime and checkVisibility reads
 * it, so that order must hold. checkVisibility combines the touch-driven hide flag, a short
 * forced-visible countdown and the preference-driven show schedule. The touch listener drags the
 * overlay and hides it.
 */
package services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendarix.zendarix.sayac.DeviceListener;
import com.zendarix.zendarix.sayac.Preferences;
import com.zendarix.zendarix.sayac.R;

import java.util.concurrent.TimeUnit;

import static android.content.ContentValues.TAG;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class sayac_service extends Service {
    private BroadcastReceiver mReceiver;
    private LinearLayout myLayout;
    private TextView textView;
    private TextView textView1;
    private Handler mHandler;
    /**
     * screenOnTime is the zero point of the displayed timer. elapsedtime is written by updateTime
     * and read by checkVisibility on the same tick.
     */
    private long screenOnTime,screenOffTime,elapsedtime;
    WindowManager.LayoutParams myParams;
    private WindowManager windowManager;
    private SeekBar seekBar;
    SharedPreferences prefs;
    /**
     * Countdown in 500 ms ticks that keeps the overlay shown after a start command, before the
     * schedule in checkVisibility takes over again.
     */
    private int on_izleme=0;
    private boolean isHorizontal=true;
    /**
     * Set by a quick second touch. While true, checkVisibility keeps the overlay gone. Only
     * onStartCommand clears it.
     */
    private boolean hide=false;
    String elapsedStr="";
    /**
     * Threshold in minutes, read as an int preference; checkVisibility multiplies it by 60 to
     * compare with seconds.
     */
    private float start_to_view_time;
    /**
     * Period in seconds: the preference holds minutes and is multiplied by 60 where it is read. A
     * value of 0 means no periodic hiding.
     */
    private float view_range;

    /**
     * The loop keeps going only while mHandler is non-null, so nulling it in onDestroy ends the
     * loop even if a post is already queued.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            if (mHandler != null) mHandler.postDelayed(this, 500);

        }
    };
    /**
     * Formats the elapsed time as mm:ss. In vertical mode the minutes go in textView and the
     * seconds in textView1. Then it applies the visibility rules.
     */
    public void updateTime() {
        Log.d(TAG, "updateTime: " + start_to_view_time);

        if(textView!=null){
            elapsedtime = (System.currentTimeMillis()-screenOnTime);
            // Minutes are not capped, and the seconds are the remainder. Example: 125000 ms gives
            // 2 minutes and 125 − 120 = 5 seconds, so "02:05". After 100 minutes the minute field
            // grows past two digits.
            elapsedStr = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(elapsedtime),
                    TimeUnit.MILLISECONDS.toSeconds(elapsedtime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedtime)));
            if(isHorizontal){
                textView.setText(elapsedStr);
            }else{
                // Splitting at the colon keeps this correct even when minutes run to three digits,
                // e.g. "123" and "04".
                textView.setText(elapsedStr.substring(0,elapsedStr.indexOf(':')));
                textView1.setText(elapsedStr.substring(elapsedStr.indexOf(':')+1));
            }
            checkVisibility();

        }

    }
    /**
     * The branches are checked in order, and only the first match acts. A tick where
     * elapsedSeconds exactly equals the threshold matches no schedule branch, so the visibility
     * stays as it was.
     */
    private void checkVisibility() {

        int elapsedSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(elapsedtime);
        if(hide){
            myLayout.setVisibility(View.GONE);
        }else if(on_izleme>0 && myLayout.getVisibility()==View.GONE){
            myLayout.setVisibility(View.VISIBLE);
        }else if(on_izleme>0){
            on_izleme--;
        }else if(myLayout.getVisibility()==View.GONE && ((start_to_view_time*60)<(elapsedSeconds))){

            if(view_range>0){
                // Shows the overlay for the first 7 seconds of each period past the threshold.
                // Example: a threshold of 5 min (300 s), a period of 120 s and 425 s elapsed give
                // 125 % 120 = 5, so it is shown. At 430 s the result is 10, so it is hidden.
                int mod_range=(int)((elapsedSeconds-(start_to_view_time*60))%view_range);
                Log.d(TAG, "checkVisibility: mod_range:" + mod_range);
                if(mod_range<7){
                    myLayout.setVisibility(View.VISIBLE);
                }else{
                    myLayout.setVisibility(View.GONE);
                }
            }else{
                myLayout.setVisibility(View.VISIBLE);
            }

        }else if(myLayout.getVisibility()==View.VISIBLE && ((start_to_view_time*60)>(elapsedSeconds))){
                // Reached when the overlay is still shown but the elapsed time is under the
                // threshold, for example just after a start command reset screenOnTime.
                Log.d(TAG, "checkVisibility: visible");

                myLayout.setVisibility(View.GONE);
        }else if(myLayout.getVisibility()==View.VISIBLE && ((start_to_view_time*60)<(elapsedSeconds))){

            // With no period set, a shown overlay past the threshold stays shown.
            if(view_range>0){
                int mod_range=(int)((elapsedSeconds-(start_to_view_time*60))%view_range);
                Log.d(TAG, "checkVisibility: mod_range:" + mod_range);
                if(mod_range<7){
                    myLayout.setVisibility(View.VISIBLE);
                }else{
                    myLayout.setVisibility(View.GONE);
                }
            }

        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps.
        // Older versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE lets key input reach the app
        // underneath.
        int mAppOverlayType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        myParams = new WindowManager.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, mAppOverlayType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        start_to_view_time=prefs.getInt("start_to_view_time",5);
        view_range=prefs.getInt("view_range",0)*60;
        isHorizontal=prefs.getBoolean("horizontal_view",false);
        Log.d(TAG, "onCreate: service started");
        myLayout=new LinearLayout(getApplicationContext());
        myLayout.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        myLayout.setBackground(getDrawable(R.drawable.layout_background));
        // Converts 8 dp to pixels, rounded to the nearest pixel. Half of that, about 4 dp, is used
        // as padding on each side.
        int dpAsPixels = (int) (8*getResources().getDisplayMetrics().density + 0.5f);
        myLayout.setPadding(dpAsPixels/2,dpAsPixels/2,dpAsPixels/2,dpAsPixels/2);
        textView= new TextView(getApplicationContext());
        myLayout.setOrientation(LinearLayout.HORIZONTAL);
        textView.setTypeface(null,Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        textView1= new TextView(getApplicationContext());
        textView1.setTypeface(null,Typeface.BOLD);
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        textView.setTextColor(prefs.getInt("text_color", Color.parseColor("#25964E")));
        textView1.setTextColor(prefs.getInt("text_color", Color.parseColor("#25964E")));
        myLayout.addView(textView);
        myLayout.addView(textView1);
        // The orientation is set here as well as in updateRotation, because the overlay is shown
        // before any update call runs.
        if(isHorizontal){
            textView1.setVisibility(View.GONE);
        }else{
            myLayout.setOrientation(LinearLayout.VERTICAL);
            textView1.setVisibility(View.VISIBLE);
        }

        mHandler = new Handler();
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        myParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // The overlay is attached before the update calls below. Those calls then override the
        // size and color set above: updateSize uses setTextSize(int), which takes sp, and
        // updateFontColor uses a white default.
        windowManager.addView(myLayout, myParams);
        try{
            myLayout.setOnTouchListener(onTouchListener);
        }catch (Exception e){
            e.printStackTrace();
        }
        // screenOnTime is not yet set at this point. The start actions in onStartCommand set it
        // right after creation.
        updateTime();
        updateFont();
        updateFontColor();
        updateOpacity();
        updateRotation();
        updateSize();
        // Screen on/off broadcasts must be registered at runtime, so the receiver lives exactly as
        // long as the service, from here to onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver=new DeviceListener();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command first forces the overlay visible and clears hide. Only the UPDATE_* and
        // unmatched actions leave the 5-tick countdown running. The branches below set it back to
        // 0.
        myLayout.setVisibility(View.VISIBLE);
        on_izleme=5; //5 döngü
        hide=false;
        // A null intent comes from the system restarting the service after START_STICKY. It
        // restarts the timer from zero.
        if(intent==null){


            on_izleme=0;
            screenOnTime=System.currentTimeMillis();
            if (mHandler != null) {
                // The pending run is removed before posting, so repeated start commands never run
                // two loops at once.
                mHandler.removeCallbacks(runnable);
                mHandler.post(runnable);
            }
        }else if(intent.getAction().equals(Preferences.BOOT_COMPLETED)  || intent.getAction().equals(Preferences.INITIALIZE)){


            on_izleme=0;
            Log.d(TAG, "onStartCommand: BOOTED OR INITIALIZED");
            screenOnTime=System.currentTimeMillis();
            if (mHandler != null) {
                mHandler.removeCallbacks(runnable);
                mHandler.post(runnable);
            }
        }else if(intent.getAction().equals(Preferences.START)){
            on_izleme=0;
            Log.d(TAG, "onStartCommand: started");
            screenOnTime=System.currentTimeMillis();
            mHandler.removeCallbacks(runnable);
            mHandler.post(runnable);

        }else if(intent.getAction().equals(Preferences.STOP)){

            on_izleme=0;
            Log.d(TAG, "onStartCommand: stopped");
            // Stopping the loop freezes both the text and the visibility at their last values
            // until a start action.
            screenOffTime=System.currentTimeMillis();
            if(mHandler!=null)
                mHandler.removeCallbacks(runnable);

        }else if(intent.getAction().equals(Preferences.DESTROY)){

            on_izleme=0;
            // Stopping lets the system destroy the service, so the next command creates it anew.
            stopSelf();
        }else if(intent.getAction().equals(Preferences.UPDATE_ROTATION)){
            updateRotation();
        }else if(intent.getAction().equals(Preferences.UPDATE_SIZE)){
            updateSize();
        }else if(intent.getAction().equals(Preferences.UPDATE_OPACITY)){
            updateOpacity();
        }else if(intent.getAction().equals(Preferences.UPDATE_FONT)){
            updateFont();
        }else if(intent.getAction().equals(Preferences.UPDATE_FONT_COLOR)){
            updateFontColor();
        }else if(intent.getAction().equals(Preferences.UPDATE_START_VIEW_TIME)){
            // Only updates the field. The change takes effect on the next tick of checkVisibility.
            start_to_view_time=prefs.getInt("start_to_view_time",5);

        }else if(intent.getAction().equals(Preferences.UPDATE_VIEW_RANGE)){
            view_range=prefs.getInt("view_range",0)*60;
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the first branch handles.
        return START_STICKY;

    }
    private void updateFontColor() {
        textView.setTextColor(prefs.getInt("text_color", Color.WHITE));
        textView1.setTextColor(prefs.getInt("text_color", Color.WHITE));
    }

    private void updateSize() {
        // setTextSize(int) uses sp units, unlike the dip size set in onCreate.
        textView.setTextSize(prefs.getInt("text_size", 20));
        textView1.setTextSize(prefs.getInt("text_size", 20));
    }

    private void updateOpacity() {
        // The preference is a percentage: 50 gives alpha 0.5. If it is absent, the default of 1
        // gives 0.01.
        myLayout.setAlpha((float)prefs.getInt("opacity", 1)/100);
    }

    private void updateFont() {
        // A font value matching no case leaves the current typeface unchanged. Android O and later
        // load fonts through Resources, and older versions go through ResourcesCompat.
        switch (prefs.getString("font","Regular")){
            case "Bold":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    textView.setTypeface(getResources().getFont(R.font.opensans_bold));
                    textView1.setTypeface(getResources().getFont(R.font.opensans_bold));

                }else{
                    textView.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_bold));
                    textView1.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_bold));
                }
                break;
            case "Italic":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    textView.setTypeface(getResources().getFont(R.font.opensans_italic));
                    textView1.setTypeface(getResources().getFont(R.font.opensans_italic));

                }else{
                    textView.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_italic));
                    textView1.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_italic));
                }
                break;
            case "Light":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    textView.setTypeface(getResources().getFont(R.font.opensans_light));
                    textView1.setTypeface(getResources().getFont(R.font.opensans_light));

                }else{
                    textView.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_light));
                    textView1.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_light));
                }

                break;
            case "Regular":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    textView.setTypeface(getResources().getFont(R.font.opensans_regular));
                    textView1.setTypeface(getResources().getFont(R.font.opensans_regular));

                }else{
                    textView.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_regular));
                    textView1.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_regular));
                }

                break;
            case "Semibold":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    textView.setTypeface(getResources().getFont(R.font.opensans_semibold));
                    textView1.setTypeface(getResources().getFont(R.font.opensans_semibold));

                }else{
                    textView.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_semibold));
                    textView1.setTypeface(ResourcesCompat.getFont(this,R.font.opensans_semibold));
                }

                break;

        }
    }

    private void updateRotation() {
        isHorizontal=prefs.getBoolean("horizontal_view",false);
        // Redrawing first puts the text into the split or joined form that matches the new mode
        // before the second view is shown or hidden.
        updateTime();
        if(isHorizontal){
            myLayout.setOrientation(LinearLayout.HORIZONTAL);
            textView1.setVisibility(View.GONE);
        }else{
            myLayout.setOrientation(LinearLayout.VERTICAL);
            textView1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drags the overlay by moving its window position, and hides it on a quick second touch.
     */
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        private int initialX, initialY;
        private float initialTouchX, initialTouchY;
        private long lastTouchTime;
        private long touchStartTime=0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // a second touch shortly after releasing hides the overlay
            if ((System.currentTimeMillis() - lastTouchTime < 300)) {
                // The check runs before the switch, so any event within 300 ms of the last
                // ACTION_UP, including a new ACTION_DOWN, sets hide. The next tick then removes
                // the overlay.
                hide=true;
                Log.d(TAG, "onTouch: hide is enabled");
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartTime=System.currentTimeMillis();
                    initialX = myParams.x;
                    initialY = myParams.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    lastTouchTime=System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The window moves by the same amount as the finger. Example: with x at 0 on
                    // down and rawX going from 100 to 150, x becomes 50. Because of the gravity, x
                    // is measured from the horizontal center and y from the top.
                    myParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                    myParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                    windowManager.updateViewLayout(view, myParams);
                    break;
            }
            return false;
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: CLOSE");
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered.
            unregisterReceiver(mReceiver);
            if (myLayout != null){
                if (windowManager != null) {
                    windowManager.removeView(myLayout);
                    windowManager = null;
                }
                myLayout = null;
            }
            if(mHandler!=null) {
                mHandler.removeCallbacks(runnable);
                // Nulling the handler also stops a Runnable that is already running from reposting
                // itself.
                mHandler = null;
            }

        }catch (IllegalArgumentException e){
            Log.d(TAG, "onDestroy: Illagal argument exception catched.");
        }
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returns null because the service is used only through start commands.
        return null;
    }

}
