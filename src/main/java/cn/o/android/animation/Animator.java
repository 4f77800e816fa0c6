/*
 * Interpolates between two float arrays over time, using a ValueAnimator that runs from 0 to 1
 * only as a clock and progress source. Its own update and lifecycle listeners are relayed from
 * that ValueAnimator, and each call passes this wrapper instead of the platform animator. Callers
 * set the duration, interpolator and values, add listeners and then start; listeners read
 * getAnimatedValue during updates.
 */
package cn.o.android.animation;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * 数组值动画: 在from与to之间按(插值后的)进度给出各个值, 计时交给Android的ValueAnimator,
 * 因而只能在Looper线程上启动
 */
public class Animator {

	public interface IAnimatorUpdateListener {
		void onAnimationUpdate(Animator animation);
	}

	public interface AnimatorListener {
		void onAnimationStart(Animator animation);

		void onAnimationRepeat(Animator animation);

		void onAnimationEnd(Animator animation);

		void onAnimationCancel(Animator animation);
	}

	/**
	 * The interpolator set through setInterpolator shapes this 0..1 fraction, so every value in
	 * the array follows the same curve.
	 */
	private final ValueAnimator _Animator = ValueAnimator.ofFloat(0f, 1f);
	private float[] _From = new float[0];
	private float[] _To = new float[0];
	private final ArrayList<IAnimatorUpdateListener> _UpdateListeners = new ArrayList<IAnimatorUpdateListener>();
	private final ArrayList<AnimatorListener> _Listeners = new ArrayList<AnimatorListener>();

	public Animator() {
		_Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Iterating over a copy lets a listener add listeners while it is being called
				// without breaking the loop.
				for (IAnimatorUpdateListener listener : new ArrayList<IAnimatorUpdateListener>(_UpdateListeners)) {
					listener.onAnimationUpdate(Animator.this);
				}
			}
		});
		_Animator.addListener(new android.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(android.animation.Animator animation) {
				for (AnimatorListener listener : new ArrayList<AnimatorListener>(_Listeners)) {
					listener.onAnimationStart(Animator.this);
				}
			}

			@Override
			public void onAnimationRepeat(android.animation.Animator animation) {
				for (AnimatorListener listener : new ArrayList<AnimatorListener>(_Listeners)) {
					listener.onAnimationRepeat(Animator.this);
				}
			}

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				for (AnimatorListener listener : new ArrayList<AnimatorListener>(_Listeners)) {
					listener.onAnimationEnd(Animator.this);
				}
			}

			@Override
			public void onAnimationCancel(android.animation.Animator animation) {
				for (AnimatorListener listener : new ArrayList<AnimatorListener>(_Listeners)) {
					listener.onAnimationCancel(Animator.this);
				}
			}
		});
	}

	public void setDuration(long duration) {
		_Animator.setDuration(duration);
	}

	public void setInterpolator(Interpolator value) {
		_Animator.setInterpolator(value);
	}

	/**
	 * The arrays are kept by reference, so changing them later changes the next computed values;
	 * to must be at least as long as from.
	 */
	public void setValues(float[] from, float[] to) {
		_From = from;
		_To = to;
	}

	/**
	 * 当前进度下from与to之间的值
	 */
	public float[] getAnimatedValue() {
		float fraction = (Float) _Animator.getAnimatedValue();
		// The result has from's length. Example: from {0, 100} and to {10, 50} at fraction 0.5
		// give {5, 75}.
		float[] values = new float[_From.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = _From[i] + (_To[i] - _From[i]) * fraction;
		}
		return values;
	}

	public void addUpdateListener(IAnimatorUpdateListener listener) {
		_UpdateListeners.add(listener);
	}

	public void addListener(AnimatorListener listener) {
		_Listeners.add(listener);
	}

	public void start() {
		_Animator.start();
	}

	public void cancel() {
		_Animator.cancel();
	}

	public void end() {
		_Animator.end();
	}

	public boolean isStarted() {
		return _Animator.isStarted();
	}
}
