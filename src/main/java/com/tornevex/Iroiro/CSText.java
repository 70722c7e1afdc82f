/*
 * A text layer: a TextView inside the shared layer container, with the same pinch zoom and
 * double-tap settings panel as the picture layer. The text constructor chains to the one-argument
 * constructor, then adds a TextView with the given text, size and colour. init builds the gesture
 * detectors, and extraTouch feeds them every event passed in.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

public class CSText extends CustomSettingView{

    private CSText pCSText;

    public CSText(Context context, AttributeSet attrs, String text, int size, int color) {
        this(context);
        pLayerKind = DEF_LAYER_TEXT; //テキスト編集
        pTextView = new TextView(getContext());
        pTextView.setText(text);
        // Keeps the size given here; pinch zoom scales the whole view and leaves this value
        // unchanged.
        pSize = size;
        pTextView.setTextSize(size);
        pTextView.setTextColor(color);
        this.addView(pTextView);
    }

    public CSText(Context context) {
        super(context, null);
        initImage();
    }

    /**
     * Does nothing; no child view exists until the text constructor adds the TextView.
     */
    private void initImage(){
    }

    public int pSize = 0;
    public TextView pTextView;

    @Override
    void init() {
        pCSText = this;

        gesDetect = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                if(CSViewPenSetting.sShowView != true) {
                    // This text layer is passed as the target, so the panel's rotate, zoom and
                    // delete act on it; save and transparency stay inactive because no picture is
                    // set.
                    MainActivity.pRlayout_dialog.addView(new CSViewImgSetting(getContext(), pCSText));
                }
                return super.onDoubleTap(e);
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener(){
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d("CSTextView", "onScaleBegin");
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Same zoom rule as the picture layer: 250 with factor 1.4 gives 350, which is cut
                // to 300, so the scale becomes 3.0.
                pExpansion *= detector.getScaleFactor();
                pExpansion = Math.max(20, Math.min(300, pExpansion));
                setScaleX(0.01f*pExpansion);
                setScaleY(0.01f*pExpansion);
                Log.d("CSTextView", "onScale pExpansion=" + pExpansion);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d("CSTextView", "onScaleEnd");
            }
        });
    }

    @Override
    public void extraTouch(MotionEvent event){
        scaleGestureDetector.onTouchEvent(event);
        gesDetect.onTouchEvent(event);
    }
}
