/*
 * Rotates a view about its X or Y axis with a 3D camera, moving linearly from fromDegrees to
 * toDegrees around the pixel pivot centerX, centerY. AdHelper.createAnimation builds these for its
 * flip effects. The camera is created in initialize, which the framework calls before
 * applyTransformation.
 */
package com.quabevik.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Flip3dAnimation extends Animation {

    private Camera camera;

    private final float centerX;
    private final float centerY;

    private final float fromDegrees;
    private final float toDegrees;

    public static final int ROTATE_Y = 0;
    public static final int ROTATE_X = 1;

    private final boolean reverse;
    private final float depth;
    private final int axis;

    public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                           float depth, boolean reverse, int axis) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depth = depth;
        this.reverse = reverse;
        this.axis = axis;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Going from -90 to 0, an interpolatedTime of 0.5 gives -45 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // With reverse the z offset grows from 0 to depth, otherwise it shrinks from depth to 0. A
        // depth of 0 moves nothing.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        // An axis other than ROTATE_X or ROTATE_Y adds no rotation.
        switch (axis) {
            case ROTATE_X:
                camera.rotateX(degrees);
                break;
            case ROTATE_Y:
                camera.rotateY(degrees);
                break;
        }
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the camera transform and back after makes the turn
        // happen around centerX, centerY instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
