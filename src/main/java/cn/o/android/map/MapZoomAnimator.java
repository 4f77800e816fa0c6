/*
 * Animates a map zoom about a fixed screen point by interpolating a single float factor between a
 * start and an end value. Each frame passes the current factor to touchZoomTo; at start the map is
 * refreshed and set to the ZOOM state, and at end zoomTo applies the final factor kept by
 * startZoom.
 */
package cn.o.android.map;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import cn.o.android.animation.Animator;
import cn.o.android.map.geometry.OPoint;

public final class MapZoomAnimator implements Animator.IAnimatorUpdateListener
{
	private MapView _Map = null;
	private Animator _Animator = null;
	private OPoint _ScrPoint = null;
	private float _Factor;
	
	public void setInterpolator(Interpolator value)
	{
		_Animator.setInterpolator(value);
	}
	
	public MapZoomAnimator(MapView map)
	{
		_Map = map;
		_Animator = new Animator();
		
		_Animator.setInterpolator(new LinearInterpolator());
        _Animator.addUpdateListener(this);
        _Animator.addListener(new Animator.AnimatorListener()
		{
			@Override public void onAnimationCancel(Animator animation){}
			@Override public void onAnimationRepeat(Animator animation){}
			@Override
			public void onAnimationStart(Animator animation)
			{
				_Map.refresh(-9997, MapDrawData.HIGH);
				_Map.setMapState(MapOpConstant.ZOOM);
			}
			@Override
			public void onAnimationEnd(Animator animation)
			{
				_Map.zoomTo(_ScrPoint, _Factor);
			}
		});	
	}
	
	@Override
	public void onAnimationUpdate(Animator animation)
	{
		float[] factor = animation.getAnimatedValue();
		_Map.touchZoomTo(_ScrPoint, factor[0]);
	}
	
	public void startZoom(OPoint scrPt, float fromFactor, float toFactor, long duration)
	{
		// Any running animation is ended before _Factor and _ScrPoint are replaced, because the
		// end callback reads those fields.
		if (_Animator.isStarted()) _Animator.end();
		_Factor = toFactor;
		_ScrPoint = scrPt;
		_Animator.setDuration(duration);
		_Animator.setValues(new float[] { fromFactor }, new float[] { toFactor });
        try 
        {
			_Animator.start();
		}
        catch (Exception e) 
		{
			// A start failure is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}
}
