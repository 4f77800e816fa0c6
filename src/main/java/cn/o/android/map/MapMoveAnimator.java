/*
 * Turns a fling into a decelerating pan. The velocity gives a stopping distance and a duration,
 * and the animator moves the map centre from the start point to the end point, calling
 * centerAtPixels on each frame. Fast flings stop tiled-layer requests while the animation runs.
 * When it ends the map state returns to NONE and requests restart.
 */
package cn.o.android.map;

import android.view.animation.Interpolator;

import cn.o.android.animation.Animator;

/**
 * 移动动画
 */
public final class MapMoveAnimator implements Animator.IAnimatorUpdateListener {

	private Animator _Animator;
	private MapView _Map;
	/**
	 * A speed above 3000 on either axis counts as a fast fling.
	 */
	private static final int _XHighSpeed = 3000;
	private static final int _YHighSpeed = 3000;
	private static final float ACC_SPEED = 1800;
	private static final float START_SPEED = 0.2f;
	private float _ASpeed = ACC_SPEED;// 加速度
	private float _Speed = START_SPEED;// 初始速度
	private boolean _IsStopReqTiles = false;

	private static final String _TAG = "MapAnimator";

	public void setAcceleration(float a) {
		// The factor scales the default constant, so 1 restores it.
		this._ASpeed = ACC_SPEED * a;
	}

	public void setStartSpeed(float s) {
		this._Speed = START_SPEED * s;
	}

	public void setInterpolator(Interpolator value) {
		this._Animator.setInterpolator(value);
	}

	public MapMoveAnimator(MapView map) {
		_Map = map;
		_Animator = new Animator();
		_Animator.addUpdateListener(this);
		_Animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Requests are stopped only for flings flagged as fast.
				if (_IsStopReqTiles)
					_Map.stopTiledLayerRequest();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				_Map.setMapState(MapOpConstant.NONE);
				// The flag is reset here, so each fast fling must set it again.
				_IsStopReqTiles = false;
				_Map.startTiledLayerRequest();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	@Override
	public void onAnimationUpdate(Animator animation) {
		float[] center = animation.getAnimatedValue();
		_Map.centerAtPixels((int) center[0], (int) center[1], -9);
	}

	public void stop() {
		_Animator.cancel();
	}

	void startFling(float fromX, float fromY, float toX, float toY, long duration) {
		// Any running animation is cancelled first. An exception from start is printed and
		// swallowed.
		_Animator.cancel();
		_Animator.setDuration(duration);
		_Animator.setValues(new float[] { fromX, fromY }, new float[] { toX,
				toY });
		try {
			_Animator.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void startFling(float fromX, float fromY, float velocityX, float velocityY) {
		if (Math.abs(velocityX) > _XHighSpeed || Math.abs(velocityY) > _YHighSpeed)// 高速跳转
			this._IsStopReqTiles = true;

		velocityX *= _Speed;// 动画初速度减小
		velocityY *= _Speed;
		_Map.setMapState(MapOpConstant.PAN);
		// Worked example with velocity (5000, 0): the fling is fast and the speed scales to 1000.
		// That gives t ≈ 0.556 s and d ≈ 277.8, which equals vr²/(2a). The result is dx 277.8, dy
		// 0 and a duration of 555 ms.
		double vr = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		double t = Math.abs(vr / _ASpeed);// 时间=vr/_ASpeed
		double d = vr * t - _ASpeed * t * t / 2;// d =vr*t-1/2*_ASpeed*t*t
		// abs and atan give an angle in the first quadrant; signs are restored below.
		// velocityX = 0 makes the ratio infinite, giving a vertical fling.
		double angle = Math.atan(Math.abs(velocityY / velocityX));
		float dx = (float) (d * Math.cos(angle));
		float dy = (float) (d * Math.sin(angle));
		if (velocityX < 0)
			dx = -dx;
		if (velocityY < 0)
			dy = -dy;
		startFling(fromX, fromY, fromX + dx, fromY + dy, (long) (t * 1000));
	}
}
