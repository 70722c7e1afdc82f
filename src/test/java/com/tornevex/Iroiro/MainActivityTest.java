/*
 * Robolectric tests drive MainActivity through its buttons, touch events, seek bars and activity
 * results, using native graphics so that bitmap pixels can be checked. A shadow makes
 * MediaStore.Images.Media.getBitmap decode the picked URI, and a temporary folder holds generated
 * red PNGs and files to save into. Each test clears the pen panel's static flag and starts a fresh
 * activity, then reads layers and dialogs back through MainActivity's static containers. Helpers
 * build single- or multi-pointer MotionEvents stamped by a shared, ever-increasing clock, so taps,
 * drags and pinches arrive in order.
 */
package com.tornevex.Iroiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.ShadowImagesMedia.class)
public class MainActivityTest {

    /** Plays the gallery's part: Android decodes the picked URI, Robolectric's own MediaStore ignores it. */
    @Implements(MediaStore.Images.Media.class)
    public static class ShadowImagesMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            // For the file URIs used here, the content resolver opens the PNG that was written by
            // picture().
            return BitmapFactory.decodeStream(cr.openInputStream(url));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private View area;

    @Before
    public void setUp() {
        // The flag is static and outlives each test, so a panel left open earlier would stop
        // button_pen from adding a new one.
        CSViewPenSetting.sShowView = false;
        // setupActivity runs creation and layout, so the layer area already has a real size when
        // it is read.
        activity = Robolectric.setupActivity(MainActivity.class);
        area = activity.findViewById(R.id.layer_area);
    }

    @Test
    public void startsWithContainersAndLayerArea() {
        assertTrue(MainActivity.pRlayout_img.isShown());
        assertTrue(MainActivity.pRlayout_dialog.isShown());
        assertTrue(area.isShown());
        assertTrue(area.getWidth() > 0 && area.getHeight() > 0);
        // The image container is exactly as tall as the layer area that sizes new layers.
        assertEquals(area.getHeight(), MainActivity.pRlayout_img.getHeight());
    }

    @Test
    public void drawingLayerIsTransparentBitmapOfTheArea() {
        CSImage2 layer = addDrawingLayer();
        assertEquals(CustomSettingView.DEF_LAYER_TRACER, layer.pLayerKind);
        assertEquals(area.getWidth(), layer.pLayerForeground.getWidth());
        assertEquals(area.getHeight(), layer.pLayerForeground.getHeight());
        // A pixel value of 0 means fully transparent, so a new drawing layer starts empty.
        assertEquals(0, layer.pLayerForeground.getPixel(5, 5));
    }

    @Test
    public void pictureFromGalleryIsScaledToTheAreaAsForeground() throws IOException {
        Intent request = click(R.id.button_image);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // A cancelled result must leave the container empty.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(0, MainActivity.pRlayout_img.getChildCount());

        // Opened while the pen is an eraser: the picture must still be drawn.
        openPenPanel(0, 0, 0, 0);
        // The 40x20 picture is twice as wide as it is tall, so it is scaled to the area's width
        // with half that height; for example, a 400-wide area gives a 400x200 foreground.
        shadowOf(activity).receiveResult(click(R.id.button_image), Activity.RESULT_OK, new Intent().setData(picture(40, 20)));
        CSImage2 layer = (CSImage2) MainActivity.pRlayout_img.getChildAt(0);
        assertEquals(CustomSettingView.DEF_LAYER_IMG, layer.pLayerKind);
        assertEquals(area.getWidth(), layer.pLayerForeground.getWidth());
        assertEquals(area.getWidth() / 2, layer.pLayerForeground.getHeight());
        assertEquals(Color.RED, layer.pLayerForeground.getPixel(3, 3));
        // A plain picture layer has no background bitmap.
        assertNull(layer.pLayerBackground);
    }

    @Test
    public void backgroundFromGalleryLiesBehindAnEmptyForeground() throws IOException {
        // The 20x40 picture is taller than it is wide, so its height matches the area and its
        // width is half of that.
        shadowOf(activity).receiveResult(click(R.id.button_background), Activity.RESULT_OK, new Intent().setData(picture(20, 40)));
        CSImage2 layer = (CSImage2) MainActivity.pRlayout_img.getChildAt(0);
        assertEquals(CustomSettingView.DEF_LAYER_TRACER_IMG, layer.pLayerKind);
        // Taller than wide: scaled to the area's height.
        assertEquals(area.getHeight(), layer.pLayerBackground.getHeight());
        assertEquals(Color.RED, layer.pLayerBackground.getPixel(3, 3));
        // The foreground is a transparent bitmap of the same width as the background, ready to
        // draw on.
        assertEquals(layer.pLayerBackground.getWidth(), layer.pLayerForeground.getWidth());
        assertEquals(0, layer.pLayerForeground.getPixel(3, 3));
    }

    @Test
    public void textLayerTakesTheTypedText() {
        ((EditText) activity.findViewById(R.id.editText)).setText("hello");
        click(R.id.button_text);
        CSText text = (CSText) MainActivity.pRlayout_img.getChildAt(0);
        assertEquals("hello", text.pTextView.getText().toString());
        assertEquals(CustomSettingView.DEF_LAYER_TEXT, text.pLayerKind);
    }

    @Test
    public void penPanelDrawsInItsColourErasesAndClosesBackToMoving() {
        CSImage2 layer = addDrawingLayer();
        CSViewPenSetting pen = openPenPanel(255, 0, 0, 255);
        TextView code = pen.findViewById(R.id.textView);
        // The label shows the pen colour as ARGB hex: alpha FF and red FF give FFFF0000.
        assertEquals("FFFF0000", code.getText().toString());
        pen.findViewById(R.id.imageViewP_add).performClick();
        // A single press of the add button gives 51pt, which is wide enough for the stroke to
        // cover the pixel checked below.
        assertEquals("51pt", ((TextView) pen.findViewById(R.id.colorPickerTextP)).getText().toString());

        // The stroke runs at y 20 from x 10 through 35 to 60, so x 30 lies on the line.
        stroke(layer, 10, 20, 60);
        assertEquals(Color.RED, layer.pLayerForeground.getPixel(30, 20));

        // Pure black is a colour, not the eraser.
        setSeek(pen, R.id.colorPickerSeekBarR, 0);
        assertEquals("FF000000", code.getText().toString());
        stroke(layer, 10, 80, 60);
        int black = layer.pLayerForeground.getPixel(30, 80);
        // The check allows some alpha softening but requires RGB zero, so black is drawn and
        // nothing is erased.
        assertTrue(Color.alpha(black) > 200 && (black & 0xFFFFFF) == 0);

        setSeek(pen, R.id.colorPickerSeekBarT, 0);
        // Alpha 0 switches the pen to eraser mode, and the label says so instead of showing a hex
        // code.
        assertEquals(" ERASER ", code.getText().toString());
        stroke(layer, 10, 20, 60);
        // Erasing over the earlier red stroke returns that pixel to transparent.
        assertEquals(0, layer.pLayerForeground.getPixel(30, 20));

        // Closing the panel clears the static flag, so the next touches move the layer instead of
        // drawing: a drag from x 10 to 40 gives a translation of 30.
        pen.findViewById(R.id.imageView).performClick();
        assertEquals(0, MainActivity.pRlayout_dialog.getChildCount());
        assertFalse(CSViewPenSetting.sShowView);
        touch(layer, MotionEvent.ACTION_DOWN, 10, 20);
        touch(layer, MotionEvent.ACTION_MOVE, 40, 20);
        assertEquals(30f, layer.getTranslationX(), 0f);
    }

    @Test
    public void oneFingerDragsTwoFingersScaleWithinLimits() {
        CSImage2 layer = addDrawingLayer();
        // Dragging from (10,10) to (40,25) translates by (30,15).
        touch(layer, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layer, MotionEvent.ACTION_MOVE, 40, 25);
        touch(layer, MotionEvent.ACTION_UP, 40, 25);
        assertEquals(30f, layer.getTranslationX(), 0f);
        assertEquals(15f, layer.getTranslationY(), 0f);

        touch(layer, MotionEvent.ACTION_DOWN, 0, 0);
        // The second pointer goes down at index 1, 200 px from the first.
        touch(layer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 200, 0);
        touch(layer, MotionEvent.ACTION_MOVE, 0, 0, 400, 0);
        // Spreading from 200 to 400 and then 800 apart leaves the expansion at 200, which is scale
        // 2.
        touch(layer, MotionEvent.ACTION_MOVE, 0, 0, 800, 0);
        assertEquals(200, layer.pExpansion);
        assertEquals(2f, layer.getScaleX(), 0.001f);
        // Spreading further to 1600 apart only reaches 300, so the scale stops at three times.
        touch(layer, MotionEvent.ACTION_MOVE, 0, 0, 1600, 0);
        assertEquals(300, layer.pExpansion);
        assertEquals(3f, layer.getScaleY(), 0.001f);

        // After a second finger, moves do nothing until the next first touch.
        touch(layer, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 1600, 0);
        // After the pointer goes up, this single-finger move does not change the earlier 30 px
        // translation.
        touch(layer, MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(30f, layer.getTranslationX(), 0f);
    }

    @Test
    public void doubleTapOpensSettingsUnlessThePenPanelIsOpen() {
        CSImage2 layer = addDrawingLayer();
        openPenPanel(255, 0, 0, 255);
        // While the pen panel is open, a double tap adds no settings dialog, so the container
        // still holds one child.
        doubleTap(layer);
        assertEquals(1, MainActivity.pRlayout_dialog.getChildCount());

        // Removing the panel directly is enough for the next double tap to open CSViewImgSetting.
        MainActivity.pRlayout_dialog.removeAllViews();
        doubleTap(layer);
        assertTrue(MainActivity.pRlayout_dialog.getChildAt(0) instanceof CSViewImgSetting);
    }

    @Test
    public void settingsSaveWritesTheLayerToTheChosenFile() throws IOException {
        CSImage2 layer = addDrawingLayer();
        // The pen is set to opaque blue, so the saved file can be checked for Color.BLUE.
        CSViewPenSetting pen = openPenPanel(0, 0, 255, 255);
        stroke(layer, 10, 20, 60);
        // The pen panel must be closed, or the double tap would not open the settings dialog.
        pen.findViewById(R.id.imageView).performClick();
        View dialog = doubleTap(layer);

        dialog.findViewById(R.id.ImgSetting_IV_save).performClick();
        // The save button asks for a document to create under request code 20, which MainActivity
        // sends to saveBitmapToSd.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(20, request.requestCode);
        File file = new File(folder.getRoot(), "saved.png");
        // The result points at a file in the temporary folder, and the PNG decoded from it keeps
        // the blue stroke at (30,20).
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("画像を保存しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(file.getPath()).getPixel(30, 20));

        // The parent directories do not exist, so the write fails and a different toast is shown.
        Uri unwritable = Uri.fromFile(new File(folder.getRoot(), "missing/dir/saved.png"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(unwritable));
        assertEquals("画像の書き込み権限がOFFになっています。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsRotateExpandFadeDeleteAndClose() throws IOException {
        CSImage2 layer = addDrawingLayer();
        View dialog = doubleTap(layer);
        // Rotation 90 maps to 90 degrees, expansion 150 to scale 1.5, and transparency 128 to a
        // background of 0x80000000, which is black at alpha 128.
        setSeek(dialog, R.id.ImgSetting_SEEK_rotation, 90);
        setSeek(dialog, R.id.ImgSetting_SEEK_expansion, 150);
        setSeek(dialog, R.id.ImgSetting_SEEK_transparency, 128);
        assertEquals(90f, layer.getRotation(), 0f);
        assertEquals(1.5f, layer.getScaleX(), 0.001f);
        assertEquals(0x80000000, ((ColorDrawable) layer.getBackground()).getColor());
        dialog.findViewById(R.id.ImgSetting_IV_close).performClick();
        assertEquals(0, MainActivity.pRlayout_dialog.getChildCount());
        assertEquals(1, MainActivity.pRlayout_img.getChildCount());

        // Reopened, the dialog starts from the layer's values.
        dialog = doubleTap(layer);
        // When the dialog is reopened, its seek bars are filled from the layer's current values.
        assertEquals(150, ((SeekBar) dialog.findViewById(R.id.ImgSetting_SEEK_expansion)).getProgress());
        // Delete removes both the dialog and its layer.
        dialog.findViewById(R.id.ImgSetting_IV_del).performClick();
        assertEquals(0, MainActivity.pRlayout_dialog.getChildCount());
        assertEquals(0, MainActivity.pRlayout_img.getChildCount());

        // A background layer keeps its picture; a text layer turns and scales but has no fade.
        shadowOf(activity).receiveResult(click(R.id.button_background), Activity.RESULT_OK, new Intent().setData(picture(40, 20)));
        CSImage2 background = (CSImage2) MainActivity.pRlayout_img.getChildAt(0);
        // On a background layer, fading does not replace the picture with a ColorDrawable.
        setSeek(doubleTap(background), R.id.ImgSetting_SEEK_transparency, 128);
        assertFalse(background.getBackground() instanceof ColorDrawable);
        MainActivity.pRlayout_dialog.removeAllViews();

        click(R.id.button_text);
        // The text layer sits at index 1 because the background layer is still at index 0.
        CSText text = (CSText) MainActivity.pRlayout_img.getChildAt(1);
        dialog = doubleTap(text);
        setSeek(dialog, R.id.ImgSetting_SEEK_rotation, 45);
        setSeek(dialog, R.id.ImgSetting_SEEK_expansion, 50);
        setSeek(dialog, R.id.ImgSetting_SEEK_transparency, 128);
        assertEquals(45f, text.getRotation(), 0f);
        assertEquals(0.5f, text.getScaleY(), 0.001f);
        // A text layer ignores the fade slider and keeps no background.
        assertNull(text.getBackground());
    }

    @Test
    public void savedLayersAreListedReopenedAndDeleted() throws IOException {
        CSImage2 drawing = addDrawingLayer();
        // The pen is opaque green; its panel is then removed so that later clicks act on the
        // layers.
        openPenPanel(0, 255, 0, 255);
        stroke(drawing, 10, 20, 60);
        MainActivity.pRlayout_dialog.removeAllViews();
        shadowOf(activity).receiveResult(click(R.id.button_background), Activity.RESULT_OK, new Intent().setData(picture(40, 20)));
        ((EditText) activity.findViewById(R.id.editText)).setText("Sketch\nof the river bank");
        // Two CSImage2 layers are on screen, so one save writes two rows.
        click(R.id.button_save);

        ListView list = activity.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The second row is numbered 2, and its title drops the newline and keeps ten characters:
        // "Sketch" (6) plus "of t" (4).
        assertEquals("2", ((TextView) row.findViewById(R.id.memoList_no)).getText().toString());
        assertEquals("Sketchof t", ((TextView) row.findViewById(R.id.memoList_title)).getText().toString());
        // The date is shown as year/month/day hour:minute.
        assertTrue(((TextView) row.findViewById(R.id.memoList_date)).getText().toString()
                .matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));

        MainActivity.pRlayout_img.removeAllViews();
        // The rows are reopened in order: row 0 rebuilds the drawing with identical pixels, and
        // row 1 rebuilds the background with its red picture.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        CSImage2 reopened = (CSImage2) MainActivity.pRlayout_img.getChildAt(0);
        assertEquals(CustomSettingView.DEF_LAYER_TRACER, reopened.pLayerKind);
        assertTrue(reopened.pLayerForeground.sameAs(drawing.pLayerForeground));
        CSImage2 background = (CSImage2) MainActivity.pRlayout_img.getChildAt(1);
        assertEquals(CustomSettingView.DEF_LAYER_TRACER_IMG, background.pLayerKind);
        assertEquals(Color.RED, background.pLayerBackground.getPixel(3, 3));

        // Delete empties the list, and removing the reopened background leaves one CSImage2 layer,
        // so the next save gives one row.
        click(R.id.button_delete);
        assertEquals(0, list.getAdapter().getCount());
        MainActivity.pRlayout_img.removeViewAt(1);
        click(R.id.button_save);
        assertEquals(1, list.getAdapter().getCount());

        // A separate helper checks that a delete reports success and closes that helper's own
        // connection.
        DbHelper helper = new DbHelper(activity);
        SQLiteDatabase connection = helper.db;
        assertTrue(helper.isDatabaseDelete(activity));
        assertFalse(connection.isOpen());
    }

    // --- helpers ---

    private Intent click(int id) {
        // Idling the main looper runs posted work before the next started intent, or null, is
        // read.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).peekNextStartedActivity();
    }

    private CSImage2 addDrawingLayer() {
        click(R.id.button_tracer);
        // A new layer is appended last, so the newest child is the tracer just added.
        return (CSImage2) MainActivity.pRlayout_img.getChildAt(MainActivity.pRlayout_img.getChildCount() - 1);
    }

    private CSViewPenSetting openPenPanel(int r, int g, int b, int alpha) {
        click(R.id.button_pen);
        // The panel is read as child 0, so the dialog container must be empty before this call.
        CSViewPenSetting pen = (CSViewPenSetting) MainActivity.pRlayout_dialog.getChildAt(0);
        setSeek(pen, R.id.colorPickerSeekBarR, r);
        setSeek(pen, R.id.colorPickerSeekBarG, g);
        setSeek(pen, R.id.colorPickerSeekBarB, b);
        setSeek(pen, R.id.colorPickerSeekBarT, alpha);
        return pen;
    }

    private static void setSeek(View parent, int id, int progress) {
        ((SeekBar) parent.findViewById(id)).setProgress(progress);
    }

    /**
     * The generated PNG is solid red, which later checks look for at pixel (3,3).
     */
    private Uri picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * A stroke is a down event, a move to the midpoint and an up event, all on one row.
     */
    private static void stroke(View layer, float fromX, float y, float toX) {
        touch(layer, MotionEvent.ACTION_DOWN, fromX, y);
        touch(layer, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(layer, MotionEvent.ACTION_UP, toX, y);
    }

    /**
     * Two down/up pairs at (5,5), 100 ms apart on the clock, make a double tap; the newest dialog
     * child is returned.
     */
    private static View doubleTap(View layer) {
        touch(layer, MotionEvent.ACTION_DOWN, 5, 5);
        touch(layer, MotionEvent.ACTION_UP, 5, 5);
        touch(layer, MotionEvent.ACTION_DOWN, 5, 5);
        touch(layer, MotionEvent.ACTION_UP, 5, 5);
        return MainActivity.pRlayout_dialog.getChildAt(MainActivity.pRlayout_dialog.getChildCount() - 1);
    }

    /** Dispatches an event with one pointer per x, y pair. */
    private static long clock;

    private static void touch(View view, int action, float... xy) {
        // The static clock keeps rising across tests, so every event is 100 ms later than the one
        // before.
        long time = clock += 100;
        // Each x, y pair is one pointer, and its id equals its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time is 0, with no meta or button state, a precision of 1, and device, edge,
        // source and flags all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
