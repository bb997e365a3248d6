/*
 * Text field that shows what is typed and then fades it away. Each change to non-empty text
 * restarts an alpha animation whose length comes from a resource integer; when it ends, the
 * optional interceptor receives the text and the field is cleared. The interceptor also sees every
 * key before the input method does.
 */
package com.zalletia.belnenex.tvremote.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;

import com.belnenex.benq.remote.R;

/**
 * Text field whose content fades out and is cleared after a timeout.
 *
 */
@SuppressLint("AppCompatCustomView")
public final class FadingTextView extends EditText
{
    public interface FadeInterceptor
    {
        /** called when a key is pressed before IME */
        boolean onKeyIntercepted(final int keyCode, final KeyEvent event);

        /** called when the text has finished being faded */
        boolean onFadeComplete(final CharSequence text);
    }

    /** Fading animation */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);

    /** Interceptor callbacks */
    private FadeInterceptor interceptor;

    public FadingTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setupAnimation();
    }

    /** Sets up animation and listener */
    private void setupAnimation()
    {
        fadeAnimation.setDuration(getContext().getResources().getInteger(R.integer.fading_text_timeout));
        // Fill-after keeps the field transparent after the fade until new text restarts the
        // animation.
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(final Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(final Animation animation)
            {
                if (interceptor != null)
                {
                    // The text is handed over before clearing; the clear itself calls
                    // onTextChanged with empty text, which does not restart the fade.
                    interceptor.onFadeComplete(getText());
                }
                setText("");
            }

            @Override
            public void onAnimationRepeat(final Animation animation)
            {

            }
        });
    }

    /**
     * Restart the fade
     */
    public void restartFade()
    {
        // Resetting before starting makes each call run the full timeout again from full opacity,
        // so continued typing keeps the text visible.
        fadeAnimation.reset();
        fadeAnimation.start();
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event)
    {
        if (interceptor != null)
        {
            // The interceptor's return value is ignored; the key still goes to the default
            // handling.
            interceptor.onKeyIntercepted(keyCode, event);
        }

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Empty text, including the clear after a fade, starts no animation; otherwise the view is
        // made opaque and the timeout begins anew.
        if (!TextUtils.isEmpty(text))
        {
            startAnimation(fadeAnimation);
            setAlpha(1.0f);
            restartFade();
        }
    }

    /**
     * Since super is not called, the EditText's own touch handling is skipped entirely.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // touch events are never consumed
        return false;
    }

    /**
     * Sets the optional interceptor
     * @param interceptor interceptor to set
     */
    public void setInterceptor(final FadeInterceptor interceptor)
    {
        this.interceptor = interceptor;
    }
}
