/*
 * Animates a view from a start to a goal position with a given starting velocity and a constant
 * acceleration, chosen so the motion ends on the goal when the duration runs out; animateY stores
 * the state and passes this same instance to the view's animator as its interpolator.
 */
package com.valrofen.android.ui.util.anim;

import android.view.View;
import android.view.animation.Interpolator;

public class MomentumInterpolator implements Interpolator {

  private float mStartPosition;
  private float mGoalPosition;
  private float mVel;
  private float mAccel;

  private int mDuration;

  public MomentumInterpolator(float startPosition, float goalPosition, float vel) {
    this.mStartPosition = startPosition;
    this.mGoalPosition = goalPosition;
    this.mVel = vel;

    computeAcceleration();
  }

  public MomentumInterpolator() {
  }


  @Override
  public float getInterpolation(float input) {
    float seconds = input * mDuration;
    float posInPixels = (float) (mVel * seconds + 0.5 * mAccel * Math.pow(seconds, 2));
    // Dividing by the travel distance turns the position into the 0-to-1 fraction the animator
    // expects; with diff 300, vel 0.1 and duration 1000, input 1 gives (100 + 200) / 300 = 1.
    return posInPixels / (mGoalPosition - mStartPosition);
  }

  /**
   * Solves vel·T + a·T²/2 = diff for a, so the curve ends at the goal; those same values give a =
   * (600 − 200) / 1,000,000 = 0.0004.
   */
  private void computeAcceleration() {
    float diff = mGoalPosition - mStartPosition;
    mAccel = (float) ((2 * diff - mDuration * 2 * mVel) / Math.pow(mDuration, 2));
  }

  public void animateY(View v, float start, float end, float vel, int duration) {
    this.mStartPosition = start;
    this.mGoalPosition = end;
    this.mVel = vel;
    this.mDuration = duration;

    computeAcceleration();

    v.animate()
        .setDuration(duration)
        .setInterpolator(this)
        .translationY(end);
  }
}
