/*
 * Draws a scrolling pitch trace with a grid, deviation labels and the current note name, and lets
 * a pinch gesture zoom the time axis. passInPitch writes values into a circular history array
 * whose size onLayout sets from the view width. onDraw walks the newest part of that array, chosen
 * by mScaleFactor, and draws segments whose height shows each value's distance from its nearest
 * whole note. onLayout must run before useful drawing, because until then the width is zero and
 * the arrays are empty.
 */
package zalnoro.pitch.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import zalnoro.pitch.global.Global;

public class CanvasView extends View {


    /**
     * Thickness of the centre bar and the divisor in the history length
     * width*graphRate/len*maxScale; a width of 1080 gives 810/5*8 = 1296 entries.
     */
    private int len=5;

    /**
     * Half the laid-out height; the graph centre is drawn at 1.5 times this value.
     */
    private int height = 0;
    private int width = 0;

    private int pitch_history_pos = 0;
    private double frequency = 0.0;
    private double pitch = 0.0;
    private int textSize = 25;
    private int bigTextSize = 250;
    private int smallTextSize = 80;
    private String pitchName = "";

    /**
     * Fraction of the width used by the graph; the right-hand rest holds the labels.
     */
    private float graphRate = 0.75f;

    private int[] pitchArray = null;

    private int[] timeArray = null;
    private int thickness = 5;
    private float pitchStroke = 8;


    /**
     * Previous sample value, which carries over between draws, so the first segment of a frame can
     * join to the last value of the previous frame.
     */
    private double lastD = 0;
    private double d = 0;

    private float top = (float) 0.1;
    private float bottom = (float) 0.9;
    String strDelta = "";

    /**
     * Signed distance to the nearest whole number, set by passInFreq, in the range -0.5 to 0.5.
     */
    private float delta = 0;

    private Paint mPaint;

    private Paint notePaint;
    private Paint stringPaint;
    private Paint pitchPaint;
    private Paint gridPaint;

    public Canvas mCanvas;

    private String[] labels = {"+1/2 semitone","Perfect","-1/2 semitone"};
    private float maxScale = 8.0f;
    /**
     * Starts at 4 and is clamped to the range 2 to 8; onDraw shows history.length/mScaleFactor
     * entries.
     */
    private float mScaleFactor = maxScale/2.0f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Width is still 0 here, so both arrays start with length 0 until onLayout replaces them.
     */
    private double[] pitch_history = new double[(int) (width*graphRate/len*maxScale)];
    private String[] note_history = new String[(int) (width*graphRate/len*maxScale)];


    //Constructor
    public CanvasView(final Context context, final AttributeSet attrs)  {
        super(context, attrs);



        // setup paint tools

        setWillNotDraw(false);

        mPaint = new Paint();

        notePaint = new Paint();
        stringPaint = new Paint();
        pitchPaint = new Paint(); // A-ish line
        gridPaint = new Paint();

        notePaint.setColor(Color.parseColor("#33B5E5"));
        notePaint.setAntiAlias(true);
        // Gives about 6.67 at the starting scale of 4; onDraw overwrites it with mScaleFactor/2+1.
        pitchStroke = -0.66666667f*mScaleFactor+9.333333f;
        notePaint.setStrokeWidth(pitchStroke);

        pitchPaint.setColor(Color.WHITE);
        pitchPaint.setAntiAlias(true);

        stringPaint.setColor(Color.parseColor("#33B5E5"));
        stringPaint.setAntiAlias(true);
        stringPaint.setTextSize(textSize);

        gridPaint.setColor(Color.WHITE);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(thickness/2);

        // initialize scale detector;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }



    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // For t=0 and b=1200 this is 600, so the centre line sits at y=900.
        height = b/2 - t/2;
        width = r - l;


        // A width of 1080 gives text sizes of 33, 360 and 120.
        textSize = (int) (width * (1-graphRate) / 8);
        bigTextSize = width/3;
        smallTextSize = bigTextSize/3;

        //initialize array
        pitch_history = new double[(int) (width*graphRate/len*maxScale)];
        setNote_history(new String[(int) (width*graphRate/len*maxScale)]);
    }

    public synchronized void passInPitch(double num) {
        // The write position wraps before the write, and values at or below Global.lowestNote are
        // dropped without advancing it.
        if (pitch_history_pos == pitch_history.length)  pitch_history_pos = 0;
        if (num > Global.lowestNote) {
            pitch_history[pitch_history_pos] = num;
            pitch = num;
            pitch_history_pos++; // increase the position
        }
    }

    public void drawCircle() {
        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        mCanvas = canvas;
        super.onDraw(mCanvas);
        canvas.drawColor(Color.parseColor(Global.colors[Global.colorCounter % Global.colors.length]));


        // With 1296 entries and a scale of 4, startX is 972, so 324 entries are shown; a scale of
        // 8 shows 162.
        int startX = (int) (pitch_history.length - pitch_history.length/mScaleFactor);
        int endX = pitch_history.length;
        timeArray = getTimeArray(startX,endX);

        // pitch_history_pos is the next write slot, so starting startX past it makes the loop's
        // last read the newest value, at pos-1.
        int historyIndex = (pitch_history_pos+startX)%pitch_history.length; // loop through a circular array;

        float centerY = (height) + (height / 2);
        canvas.drawRect(0, centerY, width*graphRate, (height) + (height / 2) + len, pitchPaint); // drawing the A-ish line
        setLabel(mCanvas, stringPaint); // text at the right side

        setGrid(mCanvas, gridPaint);

        // The line width grows with zoom, from 2 at a scale of 2 to 5 at a scale of 8.
        pitchStroke = mScaleFactor/2f+1;
        notePaint.setStrokeWidth(pitchStroke);

        for(int i = startX + 1; i < endX; i++) {

            historyIndex++;
            if (historyIndex == pitch_history.length) historyIndex = 0;

            try {
                d = pitch_history[historyIndex];
            } catch (Exception e) {

                historyIndex = pitch_history.length - 1;
                d = pitch_history[historyIndex];
            }

            // A segment is drawn only when both ends reach Global.lowestNote, so empty zero slots
            // leave gaps.
            if (d>=Global.lowestNote && lastD>=Global.lowestNote && i>=1) {
                // i-1 because i already goes for next
                canvas.drawLine(getTimeX(i-startX-1), height + getHeight(lastD), getTimeX(i-startX), height + getHeight(d), notePaint);
            }

            lastD = d;
        }

        showIntonation(mCanvas, stringPaint);

    }

    private synchronized void showIntonation(Canvas canvas, Paint stringPaint) {
        stringPaint.setTextSize(bigTextSize);
        // The delta is scaled by ten and truncated, so -0.34 becomes " -3%" and 0.23 becomes "
        // +2%"; magnitudes under 0.001 give an empty string.
        strDelta = (int) (delta*10) + "%";
        if (delta < 0) {
            strDelta = " " + strDelta;
        } else {
            strDelta = " " + "+" + strDelta;
        }
        if (Math.abs(delta) < 0.001) {
            strDelta = "";
        }
        canvas.drawText(pitchName,  (width - 2*bigTextSize), bigTextSize+10, stringPaint); // draw the note name
    }

    private void setGrid(Canvas canvas, Paint gridPaint) {
        for (int i =1; i<=5; i++) {

            if(i!=1) {
                gridPaint.setColor(Color.WHITE);
            }
            // Spacing is 0.8*0.11 = 0.088 of height, so with height 600 the lines sit 52.8 px
            // apart and the outermost is 264 px from the centre.
            float offset = (float) ((bottom - top)*height*0.11 *i);


            canvas.drawLine(0, height + (height / 2) + offset, width*graphRate, height + (height / 2) + offset, gridPaint);
            canvas.drawLine(0, height + (height / 2) - offset, width*graphRate, height + (height / 2) - offset, gridPaint);
        }
    }

    private void setLabel(Canvas canvas, Paint stringPaint) {
        stringPaint.setTextSize(textSize);
        stringPaint.setColor(Color.WHITE);
        // The label rows sit at about 1.1, 1.5 and 1.9 times height, matching getHeight's mapping
        // of +0.5, 0 and -0.5 deviation plus the height offset.
        canvas.drawText(labels[0], (width - 7*textSize), (float) ((height*top) + (height) - textSize/2), stringPaint);
        canvas.drawText(labels[1], (width - 7*textSize), (float) (height + (height/2) + textSize/2), stringPaint);
        canvas.drawText(labels[2], (width - 7*textSize), (float) (height*bottom + (height) + textSize), stringPaint);
    }

    /**
     * Needs pitchArray assigned with at least highestNote-lowestNote entries; it fills entries for
     * the notes from lowestNote up to but not including highestNote.
     */
    private int[] getPitchArray() {
        int k = Global.lowestNote; // midi 84 - 24 = array
            for (; k < Global.highestNote; k++) {
            pitchArray[k - Global.lowestNote] = getHeight(k);
        }
        return pitchArray;
    }

    private int getTimeX(int k) {
        // A negative index maps to the rightmost x position.
        if (k < 0) return timeArray[timeArray.length-1];
        return timeArray[k];
    }

    private int[] getTimeArray(int k, int t) {
        int[] timeArray = new int[t - k];

        for (int i = 0; i<timeArray.length; i++) {
            timeArray[i] = getWidth(i, timeArray.length);
        }

        return timeArray;
    }



    /**
     * Rounds to the nearest note, with exactly .5 going down, then maps the deviation to height/2
     * - dev*0.8*height; 60.3 gives 0.26*height. It also writes the deviation to Global.delta.
     */
    private int getHeight(double p) {
        double nearestNote;

        if (p - (int)p > 0.5) {
            nearestNote = (int) p + 1;
        } else {
            nearestNote = (int) p;
        }

        Global.delta = (float)p - (float) nearestNote; // delta for intonation
        return (int) (height/2.0 - (((float)p - (float) nearestNote) * 0.8  * height));
    }

    private int getWidth(double i, int t) {
        // For example, i=162 of t=324 with width 1080 gives 405, the middle of the graph area.
        return (int) ((i/t*width*graphRate));
    }

    public void passInFreq(double freq) {
        int n = (int) freq;
        delta = (float) (freq-n);
        // A fraction above one half is expressed relative to the next whole number: 440.7 gives a
        // delta of -0.3, while 440.3 gives 0.3.
        if (delta <= 0.5) {
            frequency =  freq;
        } else {
            frequency = 1 + freq;
            delta = delta-1;
        }
    }

    public double[] getPitch_history() {
        return pitch_history;
    }

    public void setPitch_history(double[] pitch_history) {
        this.pitch_history = pitch_history;
    }

    public int getPitch_history_pos() {
        return pitch_history_pos;
    }

    public void setPitch_history_pos(int pitch_history_pos) {
        this.pitch_history_pos = pitch_history_pos;
    }

    public String getPitchName() {
        return pitchName;
    }

    public void setPitchName(String pitchName) {
        this.pitchName = pitchName;
    }


    // color bands according to different frequency
    private int setColor(double p) {
        // Returns RED when the fractional part lies strictly between 0.1 and 0.9 and is not
        // exactly 0.5; for example, 60.05 and 60.5 stay BLUE.
        int c = Color.BLUE;
        int pp = (int) p;
        if(p-pp<0.9 && p-pp >0.5) {
            c = Color.RED;
        } else if (p-pp>0.1 && p-pp<0.5) {
            c = Color.RED;
        }

        return c;

    }

    public String[] getNote_history() {
        return note_history;
    }

    public void setNote_history(String[] note_history) {
        this.note_history = note_history;
    }

    @Override
    protected  void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full width offered and two thirds of the offered height.
        this.setMeasuredDimension(parentWidth, parentHeight*2/3);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);
        // Returning true keeps the view receiving the rest of each gesture's events.
        return true;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The zoom is multiplicative before clamping: 4 times 1.5 gives 6, and 6 times 2 is
            // capped at 8.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(2.0f, Math.min(mScaleFactor, maxScale));

            invalidate();
            return true;
        }
    }

}
