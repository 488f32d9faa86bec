package com.tekle.oss.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Stand-in for the AnimationFactory of the tekle.oss Android animation library, which no registry
 * here serves: the card flip from a ViewAnimator's shown child to its next one.
 */
public final class AnimationFactory {

    /**
     * Only the two values here; the real enum also has helpers such as theOtherDirection().
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    private AnimationFactory() {
    }

    /**
     * Turns the shown child away about the vertical axis in the first half of the duration, and
     * the next child in, from the other side, in the second half.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long duration) {
        float degrees = direction == FlipDirection.LEFT_RIGHT ? 90 : -90;

        Animation out = new FlipAnimation(0, degrees);
        out.setDuration(duration / 2);
        out.setInterpolator(new AccelerateInterpolator());

        // Until its half starts, the next child is held edge-on, so it can't be seen.
        Animation in = new FlipAnimation(-degrees, 0);
        in.setDuration(duration / 2);
        in.setStartOffset(duration / 2);
        in.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /** Turns a view about its vertical centre line. */
    private static final class FlipAnimation extends Animation {

        private final float mFromDegrees;

        private final float mToDegrees;

        private final Camera mCamera = new Camera();

        private float mCenterX;

        private float mCenterY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            mCenterX = width / 2f;
            mCenterY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            Matrix matrix = transformation.getMatrix();
            mCamera.save();
            mCamera.rotateY(mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }
    }
}
