package cn.o.android.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.o.android.map.Graphic;
import cn.o.android.map.GraphicsLayer;
import cn.o.android.map.HotspotData;
import cn.o.android.map.HotspotLayer;
import cn.o.android.map.Layer;
import cn.o.android.map.MapView;
import cn.o.android.map.OcnMap2D5Layer;
import cn.o.android.map.Interface.ISelectHotspotEventListener;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.popup.IPopupable;
import cn.o.android.map.popup.Popup;
import cn.o.android.symbol.PictureMarkerSymbol;

/**
 * The library's example: an app's Activity showing the base map, its hotspots, a marker at the
 * default centre, and the name of a tapped hotspot in a popup. The app's manifest gives the map
 * its key as the meta-data cn.o.API_KEY.
 */
public class MapActivity extends Activity {
	/** The base map's default centre, in OCN coordinates. */
	private static final OPoint CENTRE = new OPoint(1012244, 1121560);

	private MapView _Map;
	private IPopupable _Popup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Map = new MapView(this);

		OcnMap2D5Layer base = new OcnMap2D5Layer();
		// Layers are drawn in the order added, and touches go to the last added first, so the
		// marker layer is drawn over the hotspots and base map and is asked about a touch before
		// them.
		_Map.addLayer(base);

		HotspotLayer hotspots = new HotspotLayer();
		hotspots.setTargetLayer(base);
		_Map.addLayer(hotspots);

		GraphicsLayer graphics = new GraphicsLayer();
		graphics.addGraphic(new Graphic(CENTRE, new PictureMarkerSymbol(PictureMarkerSymbol.STYLE.MARK_A)));
		_Map.addLayer(graphics);

		final TextView name = new TextView(this);
		name.setBackgroundColor(Color.WHITE);
		name.setTextColor(Color.BLACK);
		_Popup = Popup.create(this, _Map, name);
		hotspots.addHotspotListener(new ISelectHotspotEventListener() {
			@Override
			public void onSelected(Layer layer, HotspotData hotspot, MotionEvent event) {
				// The one TextView is reused by the popup; each tap replaces its text and moves
				// the popup to the tapped hotspot's point.
				name.setText(hotspot.getName());
				_Popup.show(new OPoint(hotspot.getOcnX(), hotspot.getOcnY()), 0, 0);
			}
		});

		setContentView(_Map);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_Map.onResume();
	}

	@Override
	protected void onPause() {
		// The map pauses before the Activity does and resumes after it.
		_Map.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		_Map.onDestroy();
		super.onDestroy();
	}
}
