/*
 * A spinner-style loading indicator. Twelve DotViews are placed at the top center and rotated 30
 * degrees apart about a shared pivot to form a ring. While the view is running, each tick resets
 * every dot to half opacity and then lights four consecutive dots with falling alpha, moving one
 * step around the ring per tick. stop() hides the view and cancels the callback. The constructor
 * steps must run in order: dots are created, then given layout parameters, then added, then
 * rotated.
 */
package com.evbevia.etmusicplayerpro.view;

import android.content.Context;
import android.os.Handler;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ArtistImageView extends RelativeLayout {

    private Context context;
    private boolean running;
    private int frame;
    /**
     * A Handler built with no arguments posts to the looper of the thread that constructs the
     * view.
     */
    private final Handler handler = new Handler();
    private Runnable tick;
    private int dotCount;

    public float size;
    public ArrayList<DotView> dots;

    public ArtistImageView(Context ctx, float size){
        super(ctx);

        context = ctx;
        this.size = size;

        dotCount = 12;

        createDots();
        layoutDots();
        addDotsToLayout();
        rotateDots();
    }

    private void showFrame(int f){
        applyFade(framePattern(f));
    }

    /**
     * The dot is size/5 wide, so a pivot x of size/10 is its horizontal center. A pivot y of size
     * puts the pivot below the dot's top, so all dots turn about one point. A zero duration with
     * fill-after applies the final angle at once.
     */
    private void rotateDot(DotView dot, float rotate){

        float pivotX = size / 10f;

        RotateAnimation rotateAnimation = new RotateAnimation(0, rotate, pivotX, size);
        rotateAnimation.setDuration(0);
        rotateAnimation.setFillAfter(true);
        dot.setAnimation(rotateAnimation);
        rotateAnimation.start();
    }

    /**
     * The first listed dot gets alpha 1, and each later one gets 0.125 less. Four dots therefore
     * show 1, 0.875, 0.75 and 0.625.
     */
    private void applyFade(int[] dotIndices){

        float currentAlpha = 1f;

        for(int i=0; i < dotIndices.length; i++){

            int pos = dotIndices[i];
            dots.get(pos).setAlpha(currentAlpha);
            currentAlpha = currentAlpha - 0.125f;
        }
        invalidate();
    }

    private int[] buildFrame(int p1, int p2, int p3, int p4){
        return new int[] {p1, p2, p3, p4};
    }

    /**
     * Frame f lights dot f and the three before it, wrapping from 0 to 11. Example: frame 1 gives
     * 1, 0, 11, 10. Any f outside 0 to 10 falls through to the last pattern.
     */
    private int[] framePattern(int f){

        if(f == 0){
            // Set the four dots here
            return buildFrame(0, 11, 10, 9);
        }else if( f == 1){
            return buildFrame(1, 0, 11, 10);
        }else if( f == 2 ){
            return buildFrame(2, 1, 0, 11);
        }else if( f == 3 ){
            return buildFrame(3, 2, 1, 0);
        }else if( f == 4){
            return buildFrame(4, 3, 2, 1);
        }else if( f == 5 ){
            return buildFrame(5, 4, 3, 2);
        }else if( f == 6 ){
            return buildFrame(6, 5, 4, 3);
        }else if( f == 7 ){
            return buildFrame(7, 6, 5, 4);
        }else if( f == 8 ){
            return buildFrame(8, 7, 6, 5);
        }else if( f == 9){
            return buildFrame(9, 8, 7, 6);
        }else if( f == 10 ){
            return buildFrame(10, 9, 8, 7);
        }else{
            return buildFrame(11, 10, 9, 8);
        }
    }

    private void tick(){
        if(running){
            resetDots();
            nextFrame();
            // With a zero delay, each tick reposts itself at once, so frames advance as fast as
            // the looper runs them until running is cleared.
            handler.postDelayed(tick, 0);
        }
    }

    private void nextFrame(){
        if(running){
            showFrame(frame);
            frame += 1;
            // The frame counter wraps from 11 back to 0, cycling through all twelve patterns.
            if( frame > 11){
                frame = 0;
            }
        }
    }

    private void resetDots(){
        for(int i=0; i < dots.size(); i++){
            DotView d = dots.get(i);
            // Half opacity matches DotView's starting alpha, so dots not lit in the current frame
            // look unchanged.
            d.setAlpha(0.5f);
        }
    }

    public void createDots(){
        // Each dot's corner radius is size/10, which is half the dot's width.
        dots = new ArrayList<DotView>();

        for(int i=0; i < dotCount; i++){

            DotView dot = new DotView(context, size / 10f);
            dots.add(dot);
        }
    }

    public void layoutDots(){
        for(int i=0; i < dotCount; i++){

            DotView v = dots.get(i);
            // Every dot has the same size/5 by size/2 box in the same top-center spot; only the
            // rotation in rotateDots separates them.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(size / 5f), (int)(size / 2f));
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(CENTER_HORIZONTAL);
            v.setLayoutParams(params);
        }
    }

    public void addDotsToLayout(){
        for(int i=0; i < dotCount; i++){
            DotView v = dots.get(i);
            addView(v);
        }
    }

    public void rotateDots(){
        // Dot i is turned 30·i degrees, so the twelve dots cover 0 to 330 degrees evenly.
        float rotate = 0f;

        for(int i=0; i < dots.size(); i++){
            DotView v = dots.get(i);
            rotateDot(v, rotate);
            rotate += 30f;
        }
    }

    /**
     * Any pending tick is removed, a fresh runnable is created, and the first frame is drawn right
     * away.
     */
    public void start(){
        // Undoes the zero alpha that stop() sets.
        setAlpha(1.0f);
        running = true;
        // The old pending runnable is cancelled before tick is replaced, so only one chain of
        // posts stays alive.
        handler.removeCallbacks(tick);
        tick = new Runnable() {
            @Override
            public void run() {
                tick();
            }
        };
        // The first frame is drawn right away on the calling thread instead of waiting for the
        // handler.
        tick();
    }

    public void stop(){
        // Clearing running first makes any tick that still runs return without drawing or
        // reposting.
        running = false;
        setAlpha(0f);
        invalidate();
        handler.removeCallbacks(tick);
        tick = null;
    }
}
