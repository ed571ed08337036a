/*
 * Renders one camera channel on a SurfaceView from its own thread. surfaceCreated starts run,
 * which every 50 ms picks the static frame array for the current index (0 to 3) and asks native
 * GetImage to fill it. It then copies the pixels into an RGB_565 bitmap sized by the native
 * getWidth/getHeight and draws it scaled under a title bar that names the channel; when GetImage
 * fails it paints the channel label on black instead. Touch input feeds a pinch scale and a
 * one-finger pan, which canvasZoom applies in fullscreen mode. Setters called from the UI thread
 * change the size, index and fullscreen fields that the loop reads on its next pass, and
 * surfaceDestroyed stops the loop and waits for it to end.
 */
package com.tordetec.nguard.liveviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.tordetec.nguard.R;

import java.nio.ByteBuffer;

/**
 * Acts both as its own SurfaceHolder callback and as the Runnable of the render thread, so the
 * surface's lifetime directly starts and stops drawing.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Wrapped anew around the current frame array on every pass, so copyPixelsFromBuffer always
     * starts reading at position 0.
     */
    ByteBuffer buffer;

    final int BPP = 2;
    final int NORMAL_BUFFER_SIZE = 1843200;
    final int HD_BUFFER_SIZE = 4177920;

    /**
     * These are static, so all views share the four arrays, and views with the same index read and
     * write the same array. Each is allocated once, on first use, and kept for the life of the
     * class.
     */
    static byte[] frameBuffer1 = null;
    static byte[] frameBuffer2 = null;
    static byte[] frameBuffer3 = null;
    static byte[] frameBuffer4 = null;

    byte[] currentBuffer = null;

    private SurfaceHolder holder;
    private SurfaceView surface;
    private Canvas canvas;

    Bitmap bmp_ch_nor; // 선택안된 CH pop-up bitmap
    Bitmap bmp_ch_sel; // 선택된 CH pop-up bitmap
    /**
     * Built in run from the two bitmaps above; drawCHText draws with them, so run must build them
     * before any title bar is drawn.
     */
    NinePatch nc_ch_nor;
    NinePatch nc_ch_sel;
    private SurfaceHolder mHolder;
    private ScaleGestureDetector mScaleDetector;

    private Context context;
    private int viewWidth;
    private int viewHeight;
    /**
     * old_w/old_h hold the size the video bitmap was last created for; cur_w/cur_h hold the latest
     * frame size reported by native code.
     */
    private int old_w, old_h;
    private int cur_w, cur_h;
    /**
     * scale_w/scale_h are the fitted frame size and anc is the vertical centring offset, all set
     * by setBitmapScale; they also give the bottom edge of seletedBox.
     */
    public int scale_w, scale_h, anc;

    public Thread canvasThread;
    private Paint paint;
    /**
     * src is the part of the frame that gets copied, dst is the view area it is stretched to, and
     * seletedBox is the outline drawn around the selected channel.
     */
    private Rect src, dst, seletedBox;
    private int index;

    private final byte BETTERY_BAR_SIZE = 38;
    /**
     * Written by the UI thread in the surface callbacks and read by the render loop; volatile so
     * the loop sees the change.
     */
    public volatile boolean bExit;
    /**
     * Title bar height and title text size in pixels; the constructor raises both on high-density
     * screens.
     */
    int title_height = 42;
    int title_text = 22;

    Bitmap backGround = null;

    public int drawCount;

    private Display dis;
    int display_Width, display_Height;

    private int mStatusNumber = 0;
    int mVideoHeaderSize = 16;
    /**
     * Pinch zoom factor, which ScaleListener keeps between 1 and 5; mPosX/mPosY hold the
     * accumulated drag offsets that canvasZoom applies once the zoom reaches 1.1.
     */
    private float mScaleFactor = 1.f;
    private Paint paintStroke;
    private boolean fullScreenFlag;
    private ImageCapture imgCapture;
    private float mPosX;
    private float mPosY;

    private float mLastTouchX;
    private float mLastTouchY;
    private static final int INVALID_POINTER_ID = -1;

    // The ‘active pointer’ is the one currently moving our object.
    private int mActivePointerId = INVALID_POINTER_ID;
    private Paint resolFont = new Paint();
    private Rect backGroundRect = new Rect();
    private Paint framePaint = new Paint();
    float scaleMoveX = 0;
    float scaleMoveY = 0;

    /**
     * Sets the title sizes from screen density, stores the initial size and channel index, and
     * registers itself as the holder callback, so drawing begins only once the surface exists.
     */
    public MySurfaceView(Context context, int width, int height, int videoIndex,
            boolean flag) {
        super(context);

        this.context = context;

        Log.w("iums", "Surface Construct1");

        // ************* Full Screen check **************//
        fullScreenFlag = flag;

        // ************* Font Size change **************//
        if (LiveView.DIP == DisplayMetrics.DENSITY_XXHIGH) {
            Log.i("ji", "Hellow 480");
            title_height = 102;
            title_text = 54;
        } else if (LiveView.DIP == DisplayMetrics.DENSITY_XHIGH) {
            Log.i("ji", "Hellow 320");
            // Every XHIGH branch uses a 72 px bar; only an 800x1280 screen gets the smaller text
            // size of 35.
            if (LiveView.screenWidth == 800 && LiveView.screenHeight == 1280) {
                title_height = 72;
                title_text = 35;
            } else if (LiveView.screenWidth == 720
                    && LiveView.screenHeight == 1280) {
                title_height = 72;
                title_text = 38;
            } else {
                title_height = 72;
                title_text = 38;
            }
        } else {
            Log.i("ji", "Hellow Else");
            title_height = 42;
            title_text = 22;
        }
        // ************* Font Size change **************//
        this.viewWidth = width;
        this.viewHeight = height;
        this.index = videoIndex;

        mHolder = getHolder();
        mHolder.addCallback(this);
        surface = this;

        old_w = 0;
        old_h = 0;
        cur_w = 0;
        cur_h = 0;
        anc = 0;

        // cur_w and cur_h are still 0 here, so src is rebuilt by run for each frame.
        src = new Rect(0, title_height, cur_w, cur_h);
        dst = new Rect(0, title_height, 240, 197);
        // The view has no size before layout, so getWidth() gives 0 here; the box is set again in
        // surfaceChanged and run.
        seletedBox = new Rect(2, 1, getWidth() - 2, getHeight() - 1);

        dis = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display_Width = dis.getWidth();
        display_Height = dis.getHeight();

        paint = new Paint();
        paint.setAntiAlias(true);
        paintStroke = new Paint();
        paintStroke.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        bExit = false;

        imgCapture = new ImageCapture(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        drawCount = 0;

        context.getResources();

        Log.w("iums", "Surface Construct2");
    }

    /**
     * Only raises the flag; while it is set, the render loop hands each drawn frame bitmap to
     * imgCapture.
     */
    public void capture() {
        if (imgCapture != null)
            imgCapture.captureFlag = true;
    }

    /**
     * Stores the size for the next pass of the render loop; the box uses the view's current
     * laid-out size, not the arguments.
     */
    public void setSurfaceSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        if (seletedBox != null)
            seletedBox.set(2, 1, getWidth() - 2, getHeight() - 2);
    }

    public void SetIndex(int idx) {
        this.index = idx;
    }

    public void setChannel(int idx) {
        this.index = idx;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Fits the frame to width w, keeps its aspect ratio and caps the height at viewHeight.
     * Example: w=720 on a 1280x720 frame gives w_Per 56.25 and scale_h 405; with h=600, anc = 300
     * - 202 = 98, so dst spans (0, title_height) to (720, 503). run calls this only after cur_w
     * and cur_h are positive, since cur_w is a divisor.
     */
    public void setBitmapScale(int w, int h) {
        float w_Per;
        float h_value;
        w_Per = ((float) (w) / cur_w) * 100;

        h_value = cur_h * w_Per;
        h_value = h_value / 100;

        scale_w = w;
        scale_h = (int) h_value;

        if (scale_h > viewHeight) {
            scale_h = viewHeight;
        }

        // Centres the fitted height within h; anc is clamped at 0 when scale_h reaches or exceeds
        // h.
        anc = ((h / 2) - (scale_h / 2));

        if (anc <= 0) {
            anc = 0;
        }

        // The top edge stays at title_height, so the image sits below the title bar and only the
        // bottom edge moves with anc.
        dst.set(0, title_height, scale_w, anc + scale_h);
        seletedBox.set(2, title_height, scale_w - 2, anc + scale_h);

    }

    public void setFullscreenflag(boolean flag) {
        fullScreenFlag = flag;
    }

    public void setFullscreenflag(boolean flag, int w, int h) {
        fullScreenFlag = flag;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    /**
     * Stretches the frame over the whole view, ignoring aspect ratio and the title bar.
     */
    public void setBitmapScaleFullScreen(int w, int h) {
        dst.set(0, 0, w, h);
    }

    /**
     * Draws this view's title bar. When index equals selected_cam it uses the selected nine-patch
     * and an orange 5 px outline around seletedBox, and the outline is skipped in fullscreen mode;
     * otherwise it uses the normal style with grey text. Channels 1 to 4 map to the FRONT, REAR,
     * LEFT and RIGHT strings and any other number to "CH-n". Text is drawn only for channels 1 to
     * 16. Call it only while a canvas is locked.
     */
    public void drawCHText(int selected_cam) {
        // ch is the native channel number plus one, so a native 0 shows FRONT.
        int ch = getChannelNumber(index) + 1;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.DKGRAY);
        paintStroke.setColor(Color.DKGRAY);
        String temp;
        paint.setTextSize(title_text);

        if (canvas != null) {

            if (ch == 1) {
                temp = context.getResources().getString(R.string.FRONT);
            } else if (ch == 2) {
                temp = context.getResources().getString(R.string.REAR);
            } else if (ch == 3) {
                temp = context.getResources().getString(R.string.LEFT);
            } else if (ch == 4) {
                temp = context.getResources().getString(R.string.RIGHT);
            } else {
                temp = "CH-" + String.valueOf(ch);
            }

            paint.setTextAlign(Paint.Align.CENTER);
            // The text is centred at x = 2*title_text with its baseline at 1.5*title_text + 1;
            // with the default 22 that is x=44 and y=34, inside the 42 px bar.
            canvas.drawText(temp, title_text + (title_text), title_text
                    + (title_text / 2) + 1, paint);

            // ************************상단에 채널 표시기 ************************ //
            paint.setTextSize(title_text);
            paint.setColor(Color.WHITE);
            if (index == selected_cam) {
                paint.setColor(Color.WHITE);
                paintStroke.setColor(Color.rgb(255, 150, 0));
                paintStroke.setStrokeWidth(5.0f);
                nc_ch_sel.draw(canvas, new Rect(0, 0, this.viewWidth,
                        title_height), null);

            } else {
                paint.setColor(Color.rgb(146, 146, 146));
                paintStroke.setStrokeWidth(5.0f);
                nc_ch_nor.draw(canvas, new Rect(0, 0, this.viewWidth,
                        title_height), null);
            }
            if (ch > 0 && ch <= 16) {

                canvas.drawText(temp, title_text + (title_text), title_text
                        + (title_text / 2) + 1, paint);

                if (!SelectedDeviceInfor.fullscreenMode) {
                    canvas.drawRect(seletedBox, paintStroke);
                }
            }
            // ************************상단에 채널 표시기 ************************ //
        }
    }

    /**
     * Draws "WxH" near the bottom left twice, first in dark grey one pixel lower and to the right
     * and then in grey, which gives a drop shadow; it draws only if a canvas is held.
     */
    public void drawResolution(int witdh, int height) {
        resolFont.setTextSize(20);
        resolFont.setTypeface(Typeface.DEFAULT_BOLD);
        if (canvas != null) {
            resolFont.setColor(Color.DKGRAY);
            canvas.drawText(witdh + "x" + height, 16, this.viewHeight - 20 + 1,
                    resolFont);
            resolFont.setColor(Color.GRAY);
            canvas.drawText(witdh + "x" + height, 15, this.viewHeight - 20,
                    resolFont);
        }
    }

    /**
     * Translates and then scales the locked canvas, so the zoom is centred on the view and shifted
     * by the drag offsets. Example: on a 1000x600 canvas at factor 2, transMove is (500, 300);
     * with mPosX=100 the x translation is -400, so the image moves 100 px right with the finger.
     * Below 1.1 the offsets are reset and the zoom stays centred.
     */
    public void canvasZoom(Canvas canvas) {

        // ********* Canvas Zoom and Translation *********** //
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        float canvasScaleWidth = canvasWidth * mScaleFactor;
        float canvasScaleHeight = canvasHeight * mScaleFactor;
        float transMove_X = ((canvasScaleWidth - canvasWidth) / 2);
        float transMove_Y = ((canvasScaleHeight - canvasHeight) / 2);

        // *********************************************** //

        if (canvas != null) {

            if (mScaleFactor < 1.1f) {
                canvas.translate(-transMove_X, -transMove_Y);
                mPosX = 0.0f;
                mPosY = 0.0f;
            } else {
                float moveX = (transMove_X - mPosX);
                float moveY = (transMove_Y - mPosY);
                canvas.translate(-moveX, -moveY);
            }
            // The scale comes after the translate, so the translation above is in screen pixels,
            // not zoomed ones.
            canvas.scale(mScaleFactor, mScaleFactor);
        }
    }

    /**
     * Resets only after a canvas has been locked at least once, because canvas stays null until
     * run draws.
     */
    public void resetScaleAndTranselate() {
        if (canvas != null) {

            mScaleFactor = 1.0f;
            mPosX = 0;
            mPosY = 0;

        }
    }

    /**
     * Reads the view's own laid-out size rather than the surface size arguments.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.i("ftp2", "=========== surfacechanged ");

        viewWidth = getWidth();
        viewHeight = getHeight();
        seletedBox.set(1, title_height - 2, viewWidth - 1, anc + scale_h);
    }

    /**
     * Starts a new render thread each time the surface appears; bExit is cleared before start so
     * the new loop runs.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("ftp2", "=========== surfacechanged ");
        if (canvasThread != null) {
            canvasThread = null;
        }

        canvasThread = new Thread(this);
        bExit = false;
        canvasThread.start();

        Log.i("iums", "surfaceCreated(), " + index);
    }

    /**
     * Ends the loop and interrupts its 50 ms sleep, then joins so the render thread has finished
     * before the surface goes away.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

        bExit = true;

        if (canvasThread != null) {
            canvasThread.interrupt();
            try {
                canvasThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("iums", "surfaceDestroyed(), " + index);
        }

    }

    /**
     * Multiplies the zoom by each pinch step; the lower clamp of 0.1 is then raised to 1, so the
     * factor stays between 1 and 5. Example: 4.0 times 1.5 gives 6.0, which is clamped to 5.
     */
    public class ScaleListener
            extends
                ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
            if (mScaleFactor < 1.0f) {
                mScaleFactor = 1.0f;
            }
            Log.i("zoom", "mScaleDetector : " + mScaleFactor);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean bRet = false;

        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(ev);
            bRet = true;
            // Let the ScaleGestureDetector inspect all events.
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN :
                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Remembers which finger started the drag, so ACTION_MOVE keeps following that
                    // finger when others touch down.
                    mActivePointerId = ev.getPointerId(0);
                    Log.i("cs", "ACTION_DOWN X : " + x);
                    Log.i("cs", "ACTION_DOWN Y : " + y);
                    Log.i("cs", "LAST_PUNCH X : " + mLastTouchX);
                    Log.i("cs", "LAST_PUNCH Y : " + mLastTouchY);
                    break;
                case MotionEvent.ACTION_MOVE :
                    // Find the index of the active pointer and fetch its
                    // position
                    final int pointerIndex = ev
                            .findPointerIndex(mActivePointerId);
                    final float x2 = ev.getX(pointerIndex);
                    final float y2 = ev.getY(pointerIndex);
                    // Calculate the distance moved
                    if (!mScaleDetector.isInProgress()) {
                        final float dx = x2 - mLastTouchX;
                        final float dy = y2 - mLastTouchY;

                        mPosX += dx;
                        mPosY += dy;
                    }

                    // The reference point is updated even during a pinch, so the pan does not jump
                    // when the pinch ends.
                    mLastTouchX = x2;
                    mLastTouchY = y2;

                    break;

                case MotionEvent.ACTION_UP :

                    mActivePointerId = INVALID_POINTER_ID;
                    break;

                case MotionEvent.ACTION_CANCEL : {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP : {
                    // Index of the finger that lifted, taken from the action bits.
                    final int pointerIndex2 = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex2);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex2 == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
        }

        return bRet;
    }

    /**
     * Builds the title-bar nine-patches once, then repeats every 50 ms until bExit is set: select
     * the frame array, fetch a frame, draw it. Each pass runs while holding this view's monitor.
     */
    public void run() {

        // Used only by this thread, and recreated only when the frame size changes.
        Bitmap VideoBit = null;

        viewWidth = getWidth();
        viewHeight = getHeight();

        // ************************ Top 채널 표시기 **********************/
        seletedBox.set(2, title_height - 2, viewWidth - 2, anc + scale_h);
        // Top 채널 뒷배경 Bitmap load 및 설정
        bmp_ch_nor = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.camera_nor);

        // Top 채널 뒷배경 Bitmap load 및 설정
        bmp_ch_sel = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.camera_foc);

        nc_ch_nor = new NinePatch(bmp_ch_nor, bmp_ch_nor.getNinePatchChunk(),
                "");
        nc_ch_sel = new NinePatch(bmp_ch_sel, bmp_ch_sel.getNinePatchChunk(),
                "");

        while (!bExit) {

            try {

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mHolder != null) {

                    synchronized (this) {
                        currentBuffer = null;

                        // index selects one of the four shared arrays; any other index leaves
                        // currentBuffer null, and the pass is skipped.
                        if (index == 0) {
                            if (frameBuffer1 == null) {
                                // Allocated at full HD_BUFFER_SIZE on first use, whatever the
                                // frame size.
                                frameBuffer1 = new byte[HD_BUFFER_SIZE];
                                if (frameBuffer1 == null) {
                                    continue;
                                }
                                Log.i("cs", "1. buffer size : "
                                        + frameBuffer1.length);
                            }
                            currentBuffer = frameBuffer1;
                            buffer = ByteBuffer.wrap(frameBuffer1);
                        } else if (index == 1) {
                            if (frameBuffer2 == null) {
                                frameBuffer2 = new byte[HD_BUFFER_SIZE];
                                if (frameBuffer2 == null) {
                                    continue;
                                }
                                Log.i("cs", "2. buffer size : "
                                        + frameBuffer2.length);
                            }
                            currentBuffer = frameBuffer2;
                            buffer = ByteBuffer.wrap(frameBuffer2);
                        } else if (index == 2) {
                            if (frameBuffer3 == null) {
                                frameBuffer3 = new byte[HD_BUFFER_SIZE];
                                if (frameBuffer3 == null) {
                                    continue;
                                }
                                Log.i("cs", "3. buffer size : "
                                        + frameBuffer3.length);
                            }
                            currentBuffer = frameBuffer3;
                            buffer = ByteBuffer.wrap(frameBuffer3);
                        } else if (index == 3) {
                            if (frameBuffer4 == null) {
                                frameBuffer4 = new byte[HD_BUFFER_SIZE];
                                if (frameBuffer4 == null) {
                                    continue;
                                }
                                Log.i("cs", "4. buffer size : "
                                        + frameBuffer4.length);
                            }
                            currentBuffer = frameBuffer4;
                            buffer = ByteBuffer.wrap(frameBuffer4);
                        }

                        if (currentBuffer == null) {
                            continue;
                        }

                        // A negative result means there is no frame: the pass posts a black screen
                        // with the centred channel name instead of video and ends. Only channels 1
                        // to 4 get a label here.
                        if (GetImage(index, currentBuffer) < 0) {
                            if (backGroundRect == null)
                                backGroundRect = new Rect();
                            // Centres a square the size of the shorter side; for example, a
                            // 1080x720 view gives (180, 0, 900, 720).
                            if (viewWidth < viewHeight) {
                                backGroundRect.set(0,
                                        (viewHeight - viewWidth) / 2, viewWidth,
                                        (viewHeight - viewWidth) / 2
                                                + viewWidth);
                            } else {
                                backGroundRect.set((viewWidth - viewHeight) / 2,
                                        0, (viewWidth - viewHeight) / 2
                                                + viewHeight, viewHeight);
                            }
                            canvas = mHolder.lockCanvas();

                            canvas.drawColor(Color.BLACK);
                            paint.setColor(Color.WHITE);
                            paint.setTextAlign(Paint.Align.CENTER);
                            // The label size follows the same density steps as the title sizes.
                            if (LiveView.DIP == DisplayMetrics.DENSITY_XXHIGH) {
                                paint.setTextSize(60);
                            } else if (LiveView.DIP == DisplayMetrics.DENSITY_XHIGH) {
                                paint.setTextSize(50);
                            } else {
                                paint.setTextSize(35);
                            }
                            int ch = getChannelNumber(index) + 1;
                            if(ch ==1){
                                canvas.drawText(getResources().getString(R.string.FRONT),viewWidth/2,viewHeight/2,
                                        paint);
                            }else if(ch ==2){
                                canvas.drawText(getResources().getString(R.string.REAR),viewWidth/2,viewHeight/2,
                                        paint);
                            }else if(ch ==3){
                                canvas.drawText(getResources().getString(R.string.LEFT),viewWidth/2,viewHeight/2,
                                        paint);
                            }else if(ch ==4){
                                canvas.drawText(getResources().getString(R.string.RIGHT),viewWidth/2,viewHeight/2,
                                        paint);
                            }
                            mHolder.unlockCanvasAndPost(canvas);
                            continue;
                        } else {
                            // These are the native per-camera getWidth/getHeight, not the View
                            // methods of the same name.
                            cur_w = getWidth(index);
                            cur_h = getHeight(index);
                        }
                        if (cur_w > 0 && cur_h > 0) {
                            // A frame 704 wide and 288 or 240 high gets a bitmap twice as tall,
                            // 576 or 480 rows.
                            if (cur_w == 704 && (cur_h == 288 || cur_h == 240)) {
                                Log.i("cs", "Run Thread 3 ");
                                cur_h = cur_h * 2;

                            }

                            // The bitmap is recycled and recreated only when the size changes, so
                            // a steady stream reuses one bitmap.
                            if (old_w != cur_w || old_h != cur_h) {
                                Log.i("cs", "Run Thread 4 ");
                                if (VideoBit != null) {
                                    VideoBit.recycle();
                                    VideoBit = null;
                                }
                                Log.i("16ch", "VideoBit create");
                                VideoBit = Bitmap.createBitmap(cur_w, cur_h,
                                        Bitmap.Config.RGB_565);
                                old_w = cur_w;
                                old_h = cur_h;
                            }

                            if (VideoBit != null) {
                                if (!fullScreenFlag) {
                                    setBitmapScale(viewWidth, viewHeight);
                                } else {
                                    setBitmapScaleFullScreen(viewWidth,
                                            viewHeight);
                                }

                                // src skips the top title_height rows of the frame and uses its
                                // full width.
                                src.set(0, title_height, cur_w, cur_h);
                                canvas = mHolder.lockCanvas();

                                if (canvas != null) {
                                    // Zoom and pan apply only in the app-wide fullscreen mode.
                                    if (SelectedDeviceInfor.fullscreenMode) {
                                        canvasZoom(canvas);
                                    }

                                    canvas.drawColor(Color.rgb(48, 51, 56));
                                    // copyPixelsFromBuffer reads cur_w*cur_h*2 bytes from the
                                    // freshly wrapped buffer, so the frame array must hold at
                                    // least that many.
                                    VideoBit.copyPixelsFromBuffer(buffer);
                                    canvas.drawBitmap(VideoBit, src, dst, null);

                                    // Capture receives the whole bitmap before scaling.
                                    if (imgCapture.captureFlag) {
                                        imgCapture.imageCaptureStart(VideoBit,
                                                index);
                                    }

                                    // Drawn after the video, so the title bar and outline sit on
                                    // top.
                                    drawCHText(LiveView.selected_split);
                                    mHolder.unlockCanvasAndPost(canvas);
                                    drawCount++;
                                }

                            } else {

                                // Forgets the old size, so the next pass tries to create the
                                // bitmap again.
                                old_w = 0;
                                old_h = 0;

                            }
                        } else {
                            Log.i("cs", "Run Thread 2 ");
                        }

                    }
                }
            } catch (NullPointerException ee) {

                ee.printStackTrace();
                System.gc();

            }
        }

        // Frees the bitmap once the loop ends; clear only resets the buffer's position and limit,
        // so the shared array keeps its contents.
        if (VideoBit != null) {
            VideoBit.recycle();
            VideoBit = null;
        }

        if (buffer != null)
            buffer.clear();

    }

    native int msleep(int ms);

    /**
     * Fills buf with the latest frame for cameraID; a negative return means none is available.
     */
    native int GetImage(int cameraID, byte[] buf);

    native int getChannelNumber(int cameraID);

    native int getWidth(int cameraID);

    native int getHeight(int cameraID);

}
