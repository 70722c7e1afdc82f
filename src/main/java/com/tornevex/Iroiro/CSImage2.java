/*
 * Holds a drawable picture layer: a foreground bitmap shown in a child ImageView that finger
 * strokes are painted onto, and an optional background bitmap set as the view's own background.
 * Each constructor chains to the one-argument constructor for the touch setup. It then builds the
 * layers either blank, from the size of layerArea, or from image bytes scaled to fit that area. A
 * single static Paint, changed through sSetPenParam, is shared by every instance, so pen colour,
 * width and eraser mode apply to all picture layers at once. init builds pinch-zoom and double-tap
 * detectors that extraTouch feeds, and the layer can be exported as PNG bytes or written to a URI.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ペイントライブラリを加えた画像描写クラス
 */

public class CSImage2 extends CustomSettingView {

    /**
     * Layer selector passed to setBitMapfromBLOB: 0 builds the foreground bitmap, any other value
     * builds the background.
     */
    public static final int DEF_BACKGROUND = 1;
    public static final int DEF_FOREGROUND = 0;

    //描く画像
    public Bitmap pLayerForeground;
    /**
     * Assigned only by setBitMapfromBLOB for the background layer, so it stays null for blank
     * camera layers.
     */
    public Bitmap pLayerBackground;

    //描くための変数
    private Canvas pCanvas;
    /**
     * Stroke in progress: built from touch events, previewed by onDraw and painted into the
     * foreground through pCanvas on ACTION_UP.
     */
    private Path pPath;
    /**
     * Child view that displays pLayerForeground; it, not this view, receives the drawing touches.
     */
    private ImageView pImageViewF;
    //タッチイベント
    private static Paint paint = new Paint();
    static {
        // Default pen is opaque black, 50 px wide, with round ends and joins; sSetPenParam later
        // overwrites colour, width and transfer mode for all instances because the Paint is
        // static.
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(50);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Self reference set in init, because inside the anonymous gesture listeners this means the
     * listener object.
     */
    private CSImage2 pCSImage;

    //カメラ
    public CSImage2(Context context, AttributeSet attrs, int KIND, View layerArea) {
        // this(context) runs initImage first, so pImageViewF exists before the bitmap is attached
        // to it.
        this(context);
        //layerAreaはカメラ予定地のレイアウト
        pLayerKind = KIND;

        // A layerArea that has not been laid out yet has zero width or height, which makes
        // createBitmap throw; the exception is only logged and no foreground bitmap is attached.
        try {
            //カメラ予定地の大きさからbitmapを作ります
            pLayerForeground = Bitmap.createBitmap(layerArea.getWidth(), layerArea.getHeight(), Bitmap.Config.ARGB_8888);
            pCanvas = new Canvas(pLayerForeground);
            pImageViewF.setImageBitmap(pLayerForeground);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //ギャラリー
    public CSImage2(Context context, AttributeSet attrs, Uri uri, int KIND, View layerArea) {
        this(context);
        pLayerKind = KIND;
        Bitmap bitmap;

        try{
            // The picked picture is converted to PNG bytes and decoded again, so it goes through
            // the same fit-to-area scaling as stored data.
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            // Tracer kind: the picture becomes the background, and a transparent foreground of the
            // same scaled size is laid over it to draw on; any other kind uses the picture itself
            // as the drawable foreground.
            if(pLayerKind == DEF_LAYER_TRACER_IMG){ //ギャラリーから背景画像を選んだ時
                //背景画像の大きさでbitmap作成
                this.setBitMapfromBLOB(getBitMaptoBLOB(bitmap), layerArea, DEF_BACKGROUND);
                pLayerForeground = Bitmap.createBitmap(pLayerBackground.getWidth(), pLayerBackground.getHeight(), Bitmap.Config.ARGB_8888);
                pCanvas = new Canvas(pLayerForeground);
                pImageViewF.setImageBitmap(pLayerForeground);

            }else { //ギャラリーから前景画像を選んだ時
                //カメラプレビューの大きさに合うようにmaxに合わせて変形
                this.setBitMapfromBLOB(getBitMaptoBLOB(bitmap), layerArea, DEF_FOREGROUND);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //集計データ用(LAYER1)
    public CSImage2(Context context, AttributeSet attrs, byte[] bytes, int KIND, View layerArea) {
        this(context);

        pLayerKind = KIND;
        // Null bytes leave this layer without any bitmap, since setBitMapfromBLOB returns at once.
        setBitMapfromBLOB(bytes,layerArea,DEF_FOREGROUND);
    }

    //集計データ用(LAYER2)
    public CSImage2(Context context, AttributeSet attrs, byte[] bytes,byte[] bytes1, int KIND, View layerArea) {
        this(context);

        pLayerKind = KIND;
        // Each layer is scaled from its own aspect ratio, so foreground and background can end up
        // with different sizes.
        setBitMapfromBLOB(bytes,layerArea,DEF_FOREGROUND);
        setBitMapfromBLOB(bytes1,layerArea,DEF_BACKGROUND);
    }



    /**
     * Decodes bytes, scales the image to fit layerArea and makes it the foreground (drawable) or the
     * background layer; null bytes leave the layers unchanged.
     */
    private void setBitMapfromBLOB(byte[] bytes,View layerArea,int LAYER){

        if(bytes == null)
            return;

        try{

            // decodeByteArray gives null for bytes it cannot read; the exception raised by
            // getWidth is caught below, before any layer field is touched.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);//bytesをbitmap形式へ
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float n;

            //カメラプレビューの大きさに合うようにmaxに合わせて変形
            if (width > height) {
                // Fits the longer side to the area while keeping the aspect ratio. A 4000x3000
                // image in a 1080x1920 area gives n = 0.27, height 810 and width 1080. A 3000x4000
                // image gives n = 0.48, width 1440 and height 1920. Square images take the height
                // branch, and the compound *= truncates to int.
                n = layerArea.getWidth() / (float) width;
                height *= n;
                width = layerArea.getWidth();
            } else {
                n = layerArea.getHeight() / (float) height;
                width *= n;
                height = layerArea.getHeight();
            }
            // filter false scales by nearest neighbour without smoothing; a zero target size
            // throws and is caught below.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            if(LAYER == DEF_FOREGROUND) {
                // Copying into a new ARGB_8888 bitmap gives a mutable surface for the Canvas,
                // which later strokes draw on.
                pLayerForeground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pCanvas = new Canvas(pLayerForeground);
                // The shared paint is borrowed for the copy, and drawBitmap uses its alpha and
                // transfer mode. Opaque black with SRC_OVER copies the pixels at full opacity. In
                // eraser mode (colour 0 with CLEAR) the copy would leave nothing, so mode and
                // colour are swapped out first.
                int p = paint.getColor();
                if (p == 0) //消しゴム状態
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paint.setColor(Color.BLACK);
                pCanvas.drawBitmap(bitmap, 0, 0, paint);
                // Restores the pen colour and, for the eraser, its CLEAR mode, so the user's pen
                // setting survives loading an image.
                paint.setColor(p);
                if (p == 0)
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                // pCanvas already points at this bitmap, so strokes made from now on land on the
                // layer being shown.
                pImageViewF.setImageBitmap(pLayerForeground);

            }else {
                // The background gets its own local canvas; pCanvas stays on the foreground, so
                // strokes never alter the background.
                pLayerBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(pLayerBackground);

                int p = paint.getColor();
                if (p == 0) //消しゴム状態
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                paint.setColor(Color.BLACK);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                paint.setColor(p);
                if (p == 0)
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                // As this view's background it is drawn behind the ImageView child.
                setBackground(new BitmapDrawable(pLayerBackground));

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }





    /**
     * Every other constructor chains here so initImage always runs once.
     */
    public CSImage2(Context context){
        super(context,null);
        initImage();
    }

    //viewをカメラプレビュー直の大きさ+タッチイベント
    private void initImage(){
        setLayerType(LAYER_TYPE_SOFTWARE,null);

        pPath = new Path();
        pImageViewF = new ImageView(getContext());
        // DOWN starts a new path, MOVE extends it, and UP adds the last point, paints the whole
        // path into the foreground bitmap through pCanvas and clears it. Only finished strokes are
        // stored in the bitmap.
        pImageViewF.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float x = event.getX();
                float y = event.getY();

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pPath.reset();
                        pPath.moveTo(x, y);
                        break;
                        // pathにより次の点を設定
                    case MotionEvent.ACTION_MOVE:
                        pPath.lineTo(x,y);
                        break;
                        // canvasにより設定されたpathを描く（ペイントはANTI_ALIAS_FLAG）
                    case MotionEvent.ACTION_UP:
                        pPath.lineTo(x,y);
                        pCanvas.drawPath(pPath, paint);
                        pPath.reset();
                        break;
                }
                // Redraws this view, whose onDraw shows the unfinished path as a live preview.
                invalidate(); //ondraw()呼び出し
                // The event is consumed only while the pen panel is open. A false return on
                // ACTION_DOWN makes Android stop sending the rest of that gesture here, so strokes
                // are recorded only with the panel shown.
                return CSViewPenSetting.sShowView;
            }
        });
        this.addView(pImageViewF);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the unfinished path on top with the current paint; after ACTION_UP the path is
        // empty and the stroke shows through the bitmap instead.
        if(!pPath.isEmpty()){
            canvas.drawPath(pPath,paint);
        }
    }

    @Override
    void init(){
        pCSImage = this;
        //重い処理は避ける
        gesDetect = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                // Each double-tap while the pen panel is closed adds a new settings panel for this
                // layer to the dialog layout.
                if(CSViewPenSetting.sShowView != true) {
                    MainActivity.pRlayout_dialog.addView(new CSViewImgSetting(getContext(), pCSImage));
                }
                return super.onDoubleTap(e);
            }
        });

        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener(){
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d("CSImageView", "onScaleBegin");
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // pExpansion is the zoom in percent. Each pinch step multiplies it by the gesture
                // factor, clamps it to 20..300 and applies it as scale. For example, 100 with
                // factor 1.25 becomes 125 and scale 1.25; at 300, further spreading has no effect.
                pExpansion *= detector.getScaleFactor();
                pExpansion = Math.max(20, Math.min(300, pExpansion));
                setScaleX(0.01f*pExpansion);
                setScaleY(0.01f*pExpansion);
                Log.d("CSImageView", "onScale pExpansion=" + pExpansion);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d("CSImageView", "onScaleEnd");
            }
        });
    }

    @Override
    public void extraTouch(MotionEvent event){
        // The scale detector is fed before the gesture detector, and both see every event passed
        // in.
        scaleGestureDetector.onTouchEvent(event);
        gesDetect.onTouchEvent(event);
    }

    /**
     * Static so the pen panel can call it without an instance, and it changes the one Paint used
     * by all picture layers. In eraser mode, CLEAR makes a committed stroke set foreground pixels
     * to transparent, which reveals the background.
     */
    public static void sSetPenParam(int color, int penSize, int alpha){
        //paintに色とPenSizeを入れる
        //色が0だったら消しゴムモード
        paint.setStrokeWidth(penSize);
        if(color == 0) {
            paint.setColor(color);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        }else {
            // alpha goes into the top byte; e.g. alpha 128 with 0xFF0000 gives 0x80FF0000; any
            // alpha bits that the colour carries (Color.BLACK for pure black) are dropped.
            paint.setColor((alpha << 24) + (color & 0xFFFFFF));

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }
    }



    //データ変換処理

    /*
    Bitmap→BLOB(byte[])
     */
    public byte[] getBitMaptoBLOB(Bitmap bitmap){
        // PNG is lossless and ignores the quality value, so the bytes decode back to the same
        // pixels; a null result makes setBitMapfromBLOB leave the layers alone.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //CompressFormat.PNGではなくCompressFormat.JPEGもあるけど劣化するぜ、圧縮落とすとファイルが軽くなる代わりに劣化する
        //変換
        if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)){
            //baosよりBlobにして返す
            return baos.toByteArray();
        }else {
            return null;
        }


    }


    //bitMap→指定Uriへ書き込み
    public void saveBitmapToSd(Bitmap bitmap,Uri uri){

        // Any exception, including a failed open or failed compression, ends in the same toast
        // about write permission.
        try(OutputStream out = getContext().getContentResolver().openOutputStream(uri)){

            //（圧縮フォーマット、圧縮率、ストリーム）
            //PNG	画像のフォーマットを PNG 形式で指定
            //100	圧縮率を100%で指定(PNGは可逆圧縮なので100にすると元の Bitmap のまま保存出来る)
            if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)){
                throw new IOException("PNG compression failed");
            }

            // Closed here so that a failing close is reported before the toast; the try closes the
            // stream too when compress throws or fails.
            out.close();

            Toast.makeText(getContext(),"画像を保存しました。",Toast.LENGTH_LONG).show();

        } catch (Exception e){
            Toast.makeText(getContext(),"画像の書き込み権限がOFFになっています。",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


}
