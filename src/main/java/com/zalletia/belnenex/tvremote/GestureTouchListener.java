package com.zalletia.belnenex.tvremote;

import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.history.RemoteController;

/**
 * Touch listener with gestures that processes events
 *
 *
 */
public final class GestureTouchListener implements View.OnTouchListener
{
    /** Observer - listener of touch events */
    private TouchObserver observer;
    /** Parent handler of touch events */
    private RemoteController touchHandler;

    /** Exclusive usage = events are not forwarded while the main activity suppresses touch */
    private boolean exclusive;

    /**
     * All callbacks except long press return false, so the detector is used only to spot long
     * presses.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
    {
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent)
        {

        }

        @Override
        public boolean onDown(MotionEvent motionEvent)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent)
        {
            Log.e("belnenex","this long press........");
            // touchHandler has no null check here or in onTouch; a null controller throws on the
            // first forwarded event.
            touchHandler.sendTouchLogPress(motionEvent);
        }
    };

    /** Detector for gestures */
    private GestureDetectorCompat gestureDetector;


    /** Listener interface for the touch gesture */
    public interface TouchObserver
    {
        /**
         * Handle a particular motion event
         * @param event event to handle
         */
        void onEvent(MotionEvent event);
    }

    public GestureTouchListener(boolean exclusive, View target, RemoteController touchHandler)
    {
        this.exclusive = exclusive;
        this.touchHandler = touchHandler;
        if(target != null)
        {
            target.setOnTouchListener(this);
        }
    }

    /**
     * Set the touch observer for the listener - the observer is notified of the event
     * before the event is passed to the controller.
     * @param observer the observer
     */
    public void setObserver(TouchObserver observer)
    {
        this.observer = observer;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Created lazily because the detector needs a Context, taken from the first view that
        // delivers a touch.
        if (gestureDetector == null)
        {
            gestureDetector = new GestureDetectorCompat(view.getContext(), gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }
        // The detector sees every event, including those that are later suppressed, so long
        // presses still fire while touch is suppressed.
        gestureDetector.onTouchEvent(event);


        if(observer != null)
        {
            observer.onEvent(event);
        }

        // While exclusive and the main activity suppresses touch, events are consumed without
        // reaching the controller; the observer has already been called.
        if (exclusive)
        {
            // are we exclusive? then just consume
            if(RemoteMainActivity.getInstance() != null && RemoteMainActivity.getInstance().suppressTouch)
            {
                return true;
            }

        }

        touchHandler.sendTouchEvent(event);

        // Always returns true, so the view never passes the touch on to other handlers.
        return true;
    }
}
