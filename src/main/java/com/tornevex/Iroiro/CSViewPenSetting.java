/*
 * Pen settings panel: red, green, blue, transparency and pen-size seek bars whose values setColor
 * turns into a colour and width and pushes into the shared paint of all picture layers. The bar
 * values are kept in static fields, so a newly opened panel starts where the last one stopped. The
 * static sShowView marks the panel as open from init until it leaves the window. Picture and text
 * layers read it to decide whether touches draw and whether a double-tap may open their settings.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class CSViewPenSetting extends CustomSettingView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Read by the layers: true lets picture layers take strokes and blocks the double-tap settings
     * panel.
     */
    public static boolean sShowView = false;
    private static int sSeekR, sSeekG, sSeekB;
    private static int sSeekP = 50;
    /**
     * Starts fully opaque at 255; a value of 0 turns the pen into the eraser.
     */
    private static int sSeekT = 255;
    private ImageView pImageView, pimageViewT_add, pimageViewT_sub, pimageViewP_add, pimageViewP_sub;
    private TextView pTextView, pTextp;
    private SeekBar pSeekR, pSeekG, pSeekB, pSeekT,pSeekP;

    public CSViewPenSetting(Context context) {
        this(context, null);
    }

    public CSViewPenSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared on removal, so layers stop taking strokes and double-tap works again.
        sShowView = false;
        super.onDetachedFromWindow();
    }

    @Override
    void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.pensetting, this);

        sShowView = true;

        pTextView = findViewById(R.id.textView);
        pTextp = findViewById(R.id.colorPickerTextP);

        pImageView = findViewById(R.id.imageView);
        pImageView.setOnClickListener(this);

        pimageViewT_add = findViewById(R.id.imageViewT_add);
        pimageViewT_add.setOnClickListener(this);
        pimageViewT_sub = findViewById(R.id.imageViewT_sub);
        pimageViewT_sub.setOnClickListener(this);
        pimageViewP_add = findViewById(R.id.imageViewP_add);
        pimageViewP_add.setOnClickListener(this);
        pimageViewP_sub = findViewById(R.id.imageViewP_sub);
        pimageViewP_sub.setOnClickListener(this);

        //removeViewのリセット用のタッチ
        this.setOnTouchListener(this);

        // Bars are restored from the statics before any listener is attached, because setColor
        // reads every bar and would fail if a callback fired while some were still unset.
        pSeekR = findViewById(R.id.colorPickerSeekBarR);
        pSeekR.setProgress(sSeekR);
        pSeekG = findViewById(R.id.colorPickerSeekBarG);
        pSeekG.setProgress(sSeekG);
        pSeekB = findViewById(R.id.colorPickerSeekBarB);
        pSeekB.setProgress(sSeekB);
        pSeekT = findViewById(R.id.colorPickerSeekBarT);
        pSeekT.setProgress(sSeekT);
        pSeekP = findViewById(R.id.colorPickerSeekBarP);
        pSeekP.setProgress(sSeekP);

        pSeekR.setOnSeekBarChangeListener(this);
        pSeekG.setOnSeekBarChangeListener(this);
        pSeekB.setOnSeekBarChangeListener(this);
        pSeekT.setOnSeekBarChangeListener(this);
        pSeekP.setOnSeekBarChangeListener(this);

        // Pushes the restored values to the paint at once, even if no bar is moved.
        setColor();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView:
                //竹ボタン
                MainActivity.pRlayout_dialog.removeView(this);
                break;

            case R.id.imageViewP_add:
                // setProgress clamps to the bar's range and fires onProgressChanged, which runs
                // setColor.
                pSeekP.setProgress(pSeekP.getProgress() + 1);
                break;
            case R.id.imageViewP_sub:
                pSeekP.setProgress(pSeekP.getProgress() - 1);
                break;
            case R.id.imageViewT_add:
                pSeekT.setProgress(pSeekT.getProgress() + 1);
                break;
            case R.id.imageViewT_sub:
                pSeekT.setProgress(pSeekT.getProgress() - 1);
                break;
            default:
                break;
        }
    }

    @Override//SeekBarに関わるもの
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        setColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    void setColor(){
        sSeekR = pSeekR.getProgress();
        sSeekG = pSeekG.getProgress();
        sSeekB = pSeekB.getProgress();
        sSeekT = pSeekT.getProgress();
        sSeekP = pSeekP.getProgress();

        // Packs the bars into 0xRRGGBB: R 255, G 128 and B 0 give 0xFF8000, and with transparency
        // 200 the label shows C8FF8000.
        int c = (pSeekR.getProgress()<<16) + (pSeekG.getProgress()<<8) + pSeekB.getProgress();
        int PenSize = pSeekP.getProgress();
        int alpha = pSeekT.getProgress();

        // Transparency 0 sends colour 0, which sSetPenParam treats as the eraser whatever the RGB
        // bars say.
        if(alpha == 0){
            pTextView.setText(" ERASER ");
            c = 0;
        }else if(c == 0){
            //0xが0にならないようにする
            pTextView.setText(String.format("%08X",(alpha<<24)+c));
            // Color.BLACK is 0xFF000000; sSetPenParam keeps only its low 24 bits, which are 0, and
            // adds the chosen alpha, so pure black still draws instead of erasing.
            c = Color.BLACK;
        }else {
            pTextView.setText(String.format("%08X",(alpha<<24)+c));
        }

        // The swatch shows the pen colour with its alpha, and for the eraser it is fully
        // transparent.
        pTextView.setBackgroundColor((alpha << 24) + (c & 0xFFFFFF));
        pTextp.setText(PenSize + "pt");

        CSImage2.sSetPenParam(c,PenSize,alpha);
    }
}
