/*
 * Base for setting-screen layouts that the user drags with one finger. The view registers itself
 * as its own touch listener. A down event records the start translation and the raw touch point,
 * and each later single-finger move shifts the translation by the finger's travel. Once a second
 * finger appears, moves are ignored until the next down. Subclasses supply init, run from the
 * constructor, and may react to every event through extraTouch.
 */
package com.tornevex.Iroiro;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

// カスタムViewを設定画面とするクラス
// どのレイヤーにも対応させるため保持するレイヤーの種類を定数にして保持する
public abstract class CustomSettingView extends ConstraintLayout implements View.OnTouchListener {
    // 画像の種類を表す定数
    public static final int DEF_LAYER_IMG = 1;
    public static final int DEF_LAYER_TRACER = 0;

    public static final int DEF_LAYER_TRACER_IMG = 2;
    public static final int DEF_LAYER_TEXT = 3;
    public static final int DEF_LAYER_OTHER = 9;

    // 当該インスタンスが現在どのように画面をタッチしているかを保持するフィールド
    // （0:タッチ 2:移動・離した 3:複数本指）
    private int pTouchState = 1;
    // 画面をタッチしたX座標保持
    private int pScreenX;
    // 画面をタッチしたY座標保持
    private int pScreenY;
    // 画面をタッチした時点のX座標のTranslation保持
    private int pMoveX;
    // 画面をタッチした時点のY座標のTranslation保持
    private int pMoveY;

    // 各レイヤーの現在の拡大率(%)
    public int pExpansion = 100;
    // 各レイヤーの現在の背景透過率(%)
    public int pBackGroundTran = 0;

    // Viewが保持しているレイヤー種類（デフォルト:その他）
    public int pLayerKind = DEF_LAYER_OTHER;

    // 拡大縮小回転用の検出器
    public ScaleGestureDetector scaleGestureDetector;
    public GestureDetector gesDetect;
    public RotateGestureDetector rotateGestureDetector;

    /**
     * OnTouchListenerに自身を設定し、初期設定を行う
     * @param context コンテキスト
     * @param attrs アトリビュートセット
     */
    public CustomSettingView(Context context, AttributeSet attrs){
        super(context, attrs);
        setOnTouchListener(this);
        // init runs inside this constructor, before a subclass's own field initializers, so a
        // value init writes to a field that has an initializer is overwritten afterwards.
        init();
    }

    public CustomSettingView(Context context){
        this(context, null);
    }

    /* タッチイベント実装
     * タッチの状態（タッチされたかスクロールされたか離したか、1本or複数の指で
     * タッチしたかを把握する */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 念のためボタンorダブルタップなど問わず1本の指のみ受け付ける
        // （複数本指がタッチスクリーンにタッチされている間は画面は動かさない）
        if(event.getPointerCount() == 1){
            // Raw screen coordinates are used because coordinates relative to the view would shift
            // as the view itself is translated.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN :
                    pTouchState = 0;
                    pMoveX = (int)v.getTranslationX();
                    pMoveY = (int)v.getTranslationY();
                    pScreenX = x;
                    pScreenY = y;
                    break;
                case MotionEvent.ACTION_UP :
                    pTouchState = 2;
                    break;
                case MotionEvent.ACTION_MOVE :
                    // State 3 is cleared only by a new ACTION_DOWN, so a gesture that ever had two
                    // fingers stops dragging even after one finger lifts.
                    if(pTouchState==3){
                        break;
                    }
                    pTouchState = 2;
                    // pScreenX - x is the offset since the previous event: a finger moving from raw x
                    // 100 to 130 gives -30, so the translation grows by 30.
                    pMoveX -= pScreenX - x;
                    pMoveY -= pScreenY - y;
                    v.setTranslationX(pMoveX);
                    v.setTranslationY(pMoveY);
                    // Storing the current point makes the next move's offset incremental rather
                    // than measured from the first touch.
                    pScreenX = x;
                    pScreenY = y;
                    break;
            }
        }else{
            pTouchState = 3;
        }
        // 追加のタッチイベントを起動
        extraTouch(event);
        // Returning true consumes the down event, so the following move and up events keep
        // arriving here.
        return true;
    }

    // 初期設定を行う抽象メソッド
    abstract void init();


    /**
     * 追加のタッチイベント
     * 継承側でオーバーライド可能
     * @param event モーションイベント
     */
    public void extraTouch(MotionEvent event){

    }

}
