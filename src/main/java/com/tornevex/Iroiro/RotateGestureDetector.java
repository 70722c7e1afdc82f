package com.tornevex.Iroiro;

// CustomSettingView.rotateGestureDetectorの型（回転はCSViewImgSettingのシークバーで行う）
public class RotateGestureDetector {
}
