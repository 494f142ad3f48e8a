/*
 * Shows three buttons whose only effect is a distinct vibration: two short pulses, four short
 * pulses, or one long pulse. Each pattern starts with a 0 ms delay and then alternates on and off
 * durations, and the repeat index -1 plays it once.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

/**
 * ページ送り操作用のボタンを押すと、ボタンごとに異なるパターンの
 * バイブレーションを発生させるActivity
 */

public class PageControlActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_control);
        final View prevPageButton = findViewById( R.id.prev_page);
        prevPageButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                onClickPrevPageButton(v);
            }
        } );

        final View prev5PageButton = findViewById( R.id.prev_5_page);
        prev5PageButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                onClick5PrevPageButton(v);
            }
        } );

        final View next5PageButton = findViewById( R.id.next_5_page);
        next5PageButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {
                onClick5NextPageButton(v);
            }
        } );
    }

    public void onClickPrevPageButton(View view){
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Same two-pulse pattern as the three-minute warning in MainControlWTimerActivity.
        long[] patterns = { 0, 150 , 100 , 150, 100 };
        vibrator.vibrate(patterns, -1);
    }

    public void onClick5PrevPageButton(View view){
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Same four-pulse pattern as the final-minute warning in MainControlWTimerActivity.
        long[] patterns = { 0, 150 , 100 , 150, 100, 150, 100, 150, 100 };
        vibrator.vibrate(patterns, -1);
    }

    public void onClick5NextPageButton(View view){
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Same single 1500 ms pulse as the end-of-time buzz in MainControlWTimerActivity.
        long[] patterns = { 0, 1500 };
        vibrator.vibrate(patterns, -1);
    }

}
