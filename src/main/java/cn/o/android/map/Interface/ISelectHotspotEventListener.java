/*
 * Callback handed the layer, the selected hotspot and the touch event that selected it.
 */
package cn.o.android.map.Interface;

import android.view.MotionEvent;

import cn.o.android.map.HotspotData;
import cn.o.android.map.Layer;

public interface ISelectHotspotEventListener {
    void onSelected(Layer layer, HotspotData hotspot, MotionEvent event);
}
