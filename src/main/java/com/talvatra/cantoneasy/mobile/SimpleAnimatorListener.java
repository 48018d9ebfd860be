package com.talvatra.cantoneasy.mobile;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing, so a caller overrides only what it needs.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

	/**
	 * All four are empty, so an override need not call super.
	 */
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
