/*
 * Settings panel for one layer, opened by a double-tap on a picture or text layer and added to
 * MainActivity's dialog layout. It keeps the target as the common CustomSettingView for rotate,
 * zoom and delete. It keeps it as CSImage2 only for a picture, which is what enables saving and
 * background transparency. The two-argument constructors attach the target, then set the bars from
 * its current rotation, zoom and transparency, and moving a bar writes straight back to the
 * target. Saving passes the foreground bitmap to MainActivity and starts a create-document
 * request.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 画像のを保存・削除・伸縮させるViewClass
 */

public class CSViewImgSetting extends CustomSettingView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Target as the common base, used for scale, rotation and removal; set for either kind of
     * layer.
     */
    private CustomSettingView pCsview = null;
    /**
     * Non-null only for picture targets; saving and transparency check it.
     */
    private CSImage2 pCsimage = null;
    private CSText pCstext = null;

    private ImageView pImgSetting_IV_close;
    private ImageView pImgSetting_IV_del;
    private ImageView pImgSetting_IV_save;
    private SeekBar pImgSetting_SEEK_rotation;
    private SeekBar pImgSetting_SEEK_expansion;
    private SeekBar pImgSetting_SEEK_transparency;
    /**
     * Target's scale with the zoom percent divided out, so the expansion bar can apply a new
     * percent to it.
     */
    private float pScaleX, pScaleY;

    /**
     * 画像
     */
    public CSViewImgSetting(Context context, AttributeSet attrs, CSImage2 Img) {
        super(context, attrs);
    }
    public CSViewImgSetting(Context context, CSImage2 Img){
        this(context,null,Img);
        pCsimage = Img;
        pCsview = pCsimage;
        // Removes the current zoom from the scale: scale 1.5 at pExpansion 150 gives 1.0, and a
        // later bar value of 200 then sets 2.0. This and pCsview are set before the bars, because
        // setProgress may call onProgressChanged, which reads both.
        pScaleX = pCsimage.getScaleX() /pCsimage.pExpansion*100;
        pScaleY = pCsimage.getScaleY() /pCsimage.pExpansion*100;

        // The bars are used here, so init must already have looked them up; rotation is truncated
        // to whole degrees.
        pImgSetting_SEEK_rotation.setProgress((int)pCsimage.getRotation());
        pImgSetting_SEEK_expansion.setProgress(pCsimage.pExpansion);
        pImgSetting_SEEK_transparency.setProgress(pCsimage.pBackGroundTran);
    }

    /**
     * テキスト
     */
    public CSViewImgSetting(Context context, AttributeSet attrs, CSText Text) {
        super(context, attrs);
    }
    public CSViewImgSetting(Context context,CSText Text){
        this(context,null,Text);
        pCstext = Text;
        pCsview = pCstext;
        // Same base-scale split as for a picture target.
        pScaleX = pCstext.getScaleX()/pCstext.pExpansion*100;
        pScaleY = pCstext.getScaleY()/pCstext.pExpansion*100;

        pImgSetting_SEEK_rotation.setProgress((int)pCstext.getRotation());
        pImgSetting_SEEK_expansion.setProgress(pCstext.pExpansion);
        pImgSetting_SEEK_transparency.setProgress(pCstext.pBackGroundTran);
    }


    @Override
    void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.imgsetting,this);
        this.pImgSetting_IV_close = findViewById(R.id.ImgSetting_IV_close);
        this.pImgSetting_IV_close.setOnClickListener(this);
        this.pImgSetting_IV_del = findViewById(R.id.ImgSetting_IV_del);
        this.pImgSetting_IV_del.setOnClickListener(this);
        this.pImgSetting_IV_save = findViewById(R.id.ImgSetting_IV_save);
        this.pImgSetting_IV_save.setOnClickListener(this);

        this.pImgSetting_SEEK_rotation = findViewById(R.id.ImgSetting_SEEK_rotation);
        this.pImgSetting_SEEK_expansion = findViewById(R.id.ImgSetting_SEEK_expansion);
        this.pImgSetting_SEEK_transparency = findViewById(R.id.ImgSetting_SEEK_transparency);
        this.pImgSetting_SEEK_rotation.setOnSeekBarChangeListener(this);
        this.pImgSetting_SEEK_expansion.setOnSeekBarChangeListener(this);
        this.pImgSetting_SEEK_transparency.setOnSeekBarChangeListener(this);
    }

    //ViewのonTouchEvent代わり的な処理をする場所
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ImgSetting_IV_close:
                //閉じる処理
                MainActivity.pRlayout_dialog.removeView(this);
                break;
            // Delete takes the layer out of the image layout, then closes this panel.
            case R.id.ImgSetting_IV_del:
                //消す処理
                MainActivity.pRlayout_img.removeView(pCsview);
                MainActivity.pRlayout_dialog.removeView(this);
                break;
            case R.id.ImgSetting_IV_save:
                //保存（ファイル書き出し）
                if(pCsimage != null) {
                    // Only the foreground bitmap is passed on, through the static
                    // MainActivity.pBitmap, and a background layer is not part of the save. The
                    // suggested file name is a timestamp in the form yyyyMMdd_HHmmss.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    MainActivity.pBitmap = pCsimage.pLayerForeground;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_TITLE, sdf.format(new Date()) + ".jpg");
                    // Request code 20 identifies this save when the result returns.
                    MainActivity.pMainActivity.startActivityForResult(intent, 20); //onActivityResultへ
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        switch (seekBar.getId()) {
            case R.id.ImgSetting_SEEK_expansion:
                // The bar value is the zoom percent; it is stored on the target so that pinch zoom
                // continues from it, and it is multiplied onto the base scale.
                pCsview.pExpansion = pImgSetting_SEEK_expansion.getProgress();
                pCsview.setScaleX(pScaleX * pImgSetting_SEEK_expansion.getProgress() * 0.01f);
                pCsview.setScaleY(pScaleY * pImgSetting_SEEK_expansion.getProgress() * 0.01f);
                break;
            case R.id.ImgSetting_SEEK_rotation:
                pCsview.setRotation(pImgSetting_SEEK_rotation.getProgress());
                break;
            case R.id.ImgSetting_SEEK_transparency:
                //透明度変更（ギャラリー背景画像のレイヤーは除く）
                if(pCsimage != null && pCsimage.pLayerKind != DEF_LAYER_TRACER_IMG) {
                    pCsimage.pBackGroundTran = pImgSetting_SEEK_transparency.getProgress(); //カメラデータ書き込みよう
                    // The bar value becomes the alpha over black: 128 gives 0x80000000, a
                    // half-transparent black behind the layer. Tracer layers are skipped because
                    // setBackgroundColor would replace the picture that is held as their
                    // background.
                    pCsimage.setBackgroundColor((pImgSetting_SEEK_transparency.getProgress() << 24) + 0);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
