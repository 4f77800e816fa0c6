/*
 * Hosts a tiled map inside a ViewGroup and keeps the shared view state: pixel center, zoom level,
 * scale factor and map state. On construction it reads an API key from the app manifest meta-data
 * and sends it in a network request on a background thread. Only an exact matching reply adds the
 * drawing surface as child 0 and installs touch handling; any other outcome fills the view with a
 * text label. Pan, fling, zoom and centering calls update that state, mostly under
 * _MapStateLocker, then refresh() packs a MapDrawData snapshot into a Message for the surface's
 * DrawMapHandler, using the what code to drop stale requests. Coordinate helpers convert between
 * screen, tile-pixel and projected points, and other child views are placed by
 * MapView.LayoutParams.
 */
package cn.o.android.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.android.R;
import cn.o.android.io.NetworkManager;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.LogUtils;
import cn.o.android.utils.ProjConvert;

import java.util.ArrayList;

/**
 * 地图视图,实现地图的显示功能
 */
public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
    /**
     * Tag passed to LogUtils for this class's debug output.
     */
    private final static String _TAG = "MapView";
    // 是否允许手势平移地图
    private boolean _PanEnabled = true;
    /**
     * Both animators are built in the constructor with a reference back to this view, before the
     * API key check, so they exist even when the surface is never shown.
     */
    private MapZoomAnimator _MapZoomAnimator;
    private MapMoveAnimator _MapMoveAnimator;
    // 当前地图中心点像素值
    private volatile int CenterX;
    private volatile int CenterY;
    // 当前地图的图层
    private ArrayList<Layer> _Layers = new ArrayList<Layer>();
    // 当前地图空间参考
    private SpatialReference _DefSpatialReference;
    // 是否已经全部初始化完毕
    Boolean _IsInitialized = false;

    // 当前缩放系数
    private float _ScaleFactor = 1.0f;
    // 当前缩放中心,全图缩放中心为null
    private OPoint _ScaleCenter;
    // 瓦片图层缩放的矩阵
    private Matrix _ScalingMatrix = new Matrix();
    /**
     * Current level plus its allowed bounds, copied from the most recently added TiledLayer in
     * addLayer; the zoom methods compare against these before changing anything.
     */
    private int _Level;
    private int _MaxLevel;
    private int _MinLevel;
    /**
     * Public and non-final, so the host app can replace the toast texts shown when a zoom hits a
     * level bound.
     */
    public static String ZOOM_OUT_END_TEXT = "已经缩小到尽头";
    public static String ZOOM_IN_END_TEXT = "已经放大到尽头";
    /**
     * Default animation length in milliseconds for zoomIn() and zoomOut().
     */
    private static final long ZOOM_DURATION = 250l;
    /**
     * Supplies _Resolutions indexed by level; stays null until a TiledLayer is added, and
     * zoomTo(int, long) does nothing while it is null.
     */
    private TiledLayer.TileInfo _TileInfo;
    // 当前地图状态
    private MapOpConstant _MapState = MapOpConstant.PAN;

    public MapOpConstant getMapState() {
        return _MapState;
    }

    /**
     * Returns a fresh matrix each call: identity when the factor is exactly 1, otherwise a uniform
     * scale about _ScaleCenter. Example: factor 2 about (100,100) sends (150,100) to (100 + 2*50,
     * 100) = (200,100). zoomTo sets _ScaleCenter together with the factor, and reset clears both.
     */
    public Matrix getMapTransformation() {
        Matrix matrix = new Matrix();
        if (1 != _ScaleFactor)// 存在缩放时加入缩放变换
        {
            matrix.postScale(_ScaleFactor, _ScaleFactor, _ScaleCenter.getX(), _ScaleCenter.getY());
        }
        return matrix;
    }

    public int getLevel() {
        return _Level;
    }

    /**
     * Package-private overrides of the bounds that addLayer copies from a tiled layer; a later
     * addLayer of a TiledLayer overwrites them again.
     */
    void setMaxLevel(int level) {
        _MaxLevel = level;
    }

    void setMinLevel(int level) {
        _MinLevel = level;
    }

    public MapView(Context c) {
        this(c, null, 0);
    }

    public MapView(Context c, AttributeSet set) {
        this(c, set, 0);
    }

    /**
     * Builds the surface, animators and touch listener first, so every later method can
     * dereference them whatever the key check decides.
     */
    public MapView(Context c, AttributeSet set, int defStyle) {
        super(c, set, defStyle);
        _MapSurface = new MapSurface(c, this);
        _MapMoveAnimator = new MapMoveAnimator(this);
        _MapZoomAnimator = new MapZoomAnimator(this);
        _MapOnTouchListener = new MapOnTouchListener(c, this);

        // A Handler created without a Looper argument binds to the constructing thread's Looper,
        // so the posted result runs on the thread that built the view.
        final Handler handler = new Handler();
        String value = getAPPKey();

        // With no key the label becomes child 0 and the constructor returns: no request is sent,
        // the surface is never added and no touch listener is installed.
        if (value == null || value.equals("")) {
            TextView label = new TextView(getContext());
            label.setTextSize(30);
            label.setGravity(Gravity.CENTER);
            label.setText(R.string.mes);
            this.addView(label, 0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, new OPoint(0, 0), LayoutParams.TOP_LEFT, 0,
                    0));

            return;
        }

        // The key is appended to the query string exactly as read from the manifest.
        String url = "http://api.mapvendor.example/apiSnPhoneCheck.shtml?sn=" + value;

        // The request runs off the constructing thread, and its reply is handed back through
        // handler.post.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String ret = NetworkManager.sendReq(url, false, null, getContext());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Only a reply equal to this exact string enables the map; every other
                        // reply falls to the label branch.
                        if ("{code:1}".equals(ret)) {
                            // Inserting at index 0 keeps the surface beneath overlay children, and
                            // removeAllViewsInLayout depends on index 0 being the map.
                            MapView.this.addView(_MapSurface, 0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, new OPoint(0, 0), LayoutParams.TOP_LEFT, 0, 0));
                            // Calls super directly so the overridden setOnTouchListener is skipped
                            // and the listener's inner _Listener receives the touches.
                            MapView.super.setOnTouchListener(_MapOnTouchListener._Listener);
                            setLongClickable(true);
                            setFocusable(true);
                            setFocusableInTouchMode(true);

                            // Registered only after the surface is in place, so only overlay
                            // children added later are brought to the front.
                            setOnHierarchyChangeListener(MapView.this);
                        } else {
                            TextView label = new TextView(getContext());
                            label.setTextSize(30);
                            label.setGravity(Gravity.CENTER);
                            label.setText(R.string.mes);
                            MapView.this.addView(label, 0, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, new OPoint(0, 0), LayoutParams.TOP_LEFT, 0, 0));
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Returns the "cn.o.API_KEY" meta-data string, or null when the application has no meta-data
     * bundle or the package lookup throws NameNotFoundException.
     */
    String getAPPKey() {
        ApplicationInfo info;
        try {
            info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null)
                return null;
            return info.metaData.getString("cn.o.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lock shared by the state writes in setMapState, scrollMap, touchZoomTo, zoomTo and the
     * snapshot taken in refresh.
     */
    Object _MapStateLocker = new Object();

    void setMapState(MapOpConstant state) {
        synchronized (_MapStateLocker) {
            _MapState = state;
        }
    }

    /**
     * When false, scrollMap and flyMap return immediately; centerAt and the zoom methods still
     * move the map.
     */
    public void setTouchPan(boolean touchPan) {
        _PanEnabled = touchPan;
    }

    /**
     * 设置用户点击地图事件
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // A MapOnTouchListener replaces the whole touch handler; any other listener is stored as
        // _InnerListener on the current handler, which stays installed.
        if (l instanceof MapOnTouchListener) {
            _MapOnTouchListener = (MapOnTouchListener) l;
            super.setOnTouchListener(_MapOnTouchListener._Listener);
        } else {
            _MapOnTouchListener._InnerListener = l;
        }
    }

    private MapSurface _MapSurface;

    public MapZoomAnimator getMapZoomAnimator() {
        return _MapZoomAnimator;
    }

    public MapMoveAnimator getMapMoveAnimator() {
        return _MapMoveAnimator;
    }

    /**
     * Builds a new point each call, so the caller receives a snapshot rather than live state.
     */
    public OPoint getPixelsCenter() {
        return new OPoint(CenterX, CenterY);
    }

    /**
     * 移动当前地图使之按照指定方向移动
     */
    void scrollMap(int dx, int dy) {
        // Example of the update below: a 30 px drag at scale factor 2 moves the center 15 level
        // pixels; at factor 1.5 a 10 px drag adds 6.67, and the compound assignment truncates the
        // sum to an int.
        if (!_PanEnabled) {
            return;
        }
        // 首先停止上次的绘制请求,然后绘制新的地图
        _MapSurface.DrawMapHandler.removeMessages(-99);
        synchronized (_MapStateLocker) {
            CenterX += dx / _ScaleFactor;
            CenterY += dy / _ScaleFactor;
        }
        // Code -999 marks a pan redraw; a later -9998 refresh removes any still queued.
        refresh(-999);
    }

    /**
     * 滑屏
     */
    void flyMap(float velocityX, float velocityY) {
        if (!_PanEnabled) {
            return;
        }
        // Starts a fling from the current center; the animator drives the movement from there.
        _MapMoveAnimator.startFling(CenterX, CenterY, velocityX, velocityY);
    }

    /**
     * 停止所有的瓦片图层向图片服务器请求
     */
    void stopTiledLayerRequest() {
        // Iterates over an array copy of the list and touches only layers implementing
        // ITiledLayer.
        Layer[] layers = _Layers.toArray(new Layer[0]);
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] instanceof ITiledLayer) {
                ((ITiledLayer) layers[i]).stopRequestTile();
            }
        }
    }

    /**
     * 重新启动所有的瓦片图层地图请求
     */
    void startTiledLayerRequest() {
        Layer[] layers = _Layers.toArray(new Layer[0]);
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] instanceof ITiledLayer) {
                ((ITiledLayer) layers[i]).startRequestTile();
            }
        }
    }

    void stopAnimator() {
        _MapMoveAnimator.stop();
    }

    /**
     * Converts the projected point to tile pixels at the current level, then either flies there
     * over 500 ms or jumps at once with a -999 redraw.
     */
    public void centerAt(OPoint center, boolean isAnim) {
        OPoint tilePt = projPointToPixelsPoint(center);
        if (isAnim) {
            _MapMoveAnimator.startFling(CenterX, CenterY, (int) tilePt.getX(), (int) tilePt.getY(), 500L);
        } else {
            centerAtPixels((int) tilePt.getX(), (int) tilePt.getY(), -999);
        }
    }

    /**
     * Same conversion as centerAt, but always animated, with a caller-chosen duration.
     */
    public void centerAt(OPoint pt, long duration) {
        OPoint tilePt = projPointToPixelsPoint(pt);
        _MapMoveAnimator.startFling(CenterX, CenterY, (int) tilePt.getX(), (int) tilePt.getY(), duration);
    }

    /**
     * 将地图中心移动某个像素处
     */
    void centerAtPixels(int tileX, int tileY, int what) {
        // Moves are ignored while paused, and an unchanged center returns before any redraw is
        // queued.
        if (_IsPause) {
            return;
        }

        if (CenterX == tileX && CenterY == tileY) {
            return;
        }
        // Drops queued -99 single-tile draws before the center changes, so they do not draw
        // against the old position.
        _MapSurface.DrawMapHandler.removeMessages(-99);
        CenterX = tileX;
        CenterY = tileY;
        refresh(what);
    }

    // 负责检验输入参数的合法性
    void touchZoomTo(OPoint currentPt, float factor) {
        // Pinch preview: this changes only _ScalingMatrix, never _ScaleFactor or _Level, and an
        // unchanged factor returns at once.
        if (_ScaleFactor == factor) {
            return;
        }
        synchronized (_MapStateLocker) {
            for (int i = 0; i < _Layers.size(); i++) {
                Layer layer = _Layers.get(i);
                if (layer instanceof TiledLayer) {
                    TiledLayer tiledLayer = (TiledLayer) layer;
                    // Only the first TiledLayer in list order is consulted, because of the break
                    // below; a returned 1 means no usable factor, so the method returns without
                    // redrawing.
                    float factor2 = tiledLayer.checkValidFactor(factor, _Level, _ScaleFactor);
                    if (1 == factor2) {
                        return;
                    } else {
                        factor = factor2;
                        LogUtils.d(_TAG, "touchZoomTo-有效比例：" + factor);
                    }
                    break;
                }
            }
            // Scales about the touch point, so the content under the fingers stays in place.
            _ScalingMatrix.setScale(factor, factor, currentPt.getX(), currentPt.getY());
        }
        // Code -9998 also purges queued -99999 and -999 requests inside refresh.
        refresh(-9998);
    }

    public void onDestroy() {
        // Layers are destroyed and the list emptied before the surface itself is torn down.
        removeAll();
        _MapSurface.destroy();
    }

    public void onResume() {
        startAll();
    }

    public void onPause() {
        pauseAll();
    }

    /**
     * 地图缩放至某位置
     */
    void zoomTo(OPoint tilePt, float factor) {
        // Fast rejection at the level bounds: zooming out at _MinLevel or in at _MaxLevel only
        // shows a toast.
        if (_Level == _MinLevel && factor < 1) {
            Toast.makeText(getContext(), ZOOM_OUT_END_TEXT, Toast.LENGTH_SHORT).show();
            return;
        }
        if (factor > 1 && _Level == _MaxLevel) {
            Toast.makeText(getContext(), ZOOM_IN_END_TEXT, Toast.LENGTH_SHORT).show();
            return;
        }
        // Queues a high-severity draw of the state before the zoom, ahead of the changes below.
        refresh(-9999, MapDrawData.HIGH);
        synchronized (_MapStateLocker) {
            OPoint center = new OPoint(CenterX, CenterY);
            for (int i = 0; i < _Layers.size(); i++) {
                Layer layer = _Layers.get(i);
                if (layer instanceof TiledLayer) {
                    // The tiled layer zooms about tilePt; CenterX and CenterY are then read back
                    // from the same center object passed in.
                    layer.zoomLayer(factor, tilePt, center);
                    int level = ((TiledLayer) layer).getCurrentLevel();
                    // If the layer stayed on the same level at a bound, the method toasts and
                    // returns here, leaving the map state unchanged.
                    if (level == _Level) {
                        if (level == _MinLevel && factor < 1) {
                            Toast.makeText(getContext(), ZOOM_OUT_END_TEXT, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (factor > 1 && level == _MaxLevel) {
                            Toast.makeText(getContext(), ZOOM_IN_END_TEXT, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    CenterX = (int) center.getX();
                    CenterY = (int) center.getY();
                    _Level = level;
                    // The new scale factor comes from the tiled layer, so its level and factor
                    // together describe the resulting view.
                    _ScaleFactor = ((TiledLayer) layer).getZoomFactor();
                } else {
                    // Non-tiled layers get the current _ScaleFactor, which reflects the new zoom
                    // only for layers listed after a tiled layer.
                    layer.zoomLayer(_ScaleFactor, tilePt, center);
                }
            }
            _ScaleCenter = tilePt;
            _MapState = MapOpConstant.NONE;
        }
        // Final high-severity redraw of the new state; the -9998 code drops stale queued pan and
        // plain refreshes.
        refresh(-9998, MapDrawData.HIGH);
    }

    public void zoomIn() {
        zoomIn(ZOOM_DURATION);
    }

    /**
     * 具有缩放动画地图向上放大一级
     */
    public void zoomIn(long duration) {
        zoomTo(_Level + 1, duration);
    }

    public void zoomTo(int level, long duration) {
        // Stops any running fling first, so the zoom does not start while the center is still
        // moving.
        _MapMoveAnimator.stop();
        if (_TileInfo == null) {
            return;
        }
        if (level < _MinLevel) {
            Toast.makeText(getContext(), ZOOM_OUT_END_TEXT, Toast.LENGTH_SHORT).show();
            return;
        }
        if (level > _MaxLevel) {
            Toast.makeText(getContext(), ZOOM_IN_END_TEXT, Toast.LENGTH_SHORT).show();
            return;
        }
        // Factor = current effective resolution / target resolution. Example: _Resolutions[10] =
        // 2.0 with factor 1 and target level 11 at 1.0 gives 2.0, so the animator goes from 1 to 2
        // about the view center.
        double toResolution = _TileInfo._Resolutions[level];
        double currentResolution = _TileInfo._Resolutions[_Level] / _ScaleFactor;
        _MapZoomAnimator.startZoom(new OPoint(getWidth() / 2, getHeight() / 2), _ScaleFactor, (float) (currentResolution / toResolution), duration);
    }

    public void zoomOut() {
        zoomOut(ZOOM_DURATION);
    }

    /**
     * 具有缩放动画地图向下推远一级
     */
    public void zoomOut(long duration) {
        zoomTo(_Level - 1, duration);
    }

    /**
     * 将屏幕坐标转化为该地图图块所在的像素位置
     */
    OPoint toPixelsPoint(OPoint pixelPt) {
        // Undoes the current scale (its inverse about _ScaleCenter) before ProjConvert maps the
        // screen point through the center and view size; mInvert stays null when the factor is 1.
        Matrix mInvert = null;
        OPoint center = new OPoint(CenterX, CenterY);
        int mapWidth = getWidth();
        int mapHeight = getHeight();
        if (1 != _ScaleFactor)// 存在缩放时使用缩放的逆变换
        {
            Matrix matrix = new Matrix();
            matrix.postScale(_ScaleFactor, _ScaleFactor, _ScaleCenter.getX(), _ScaleCenter.getY());
            mInvert = new Matrix();
            matrix.invert(mInvert);
        }
        return ProjConvert.screenPtToPixelsPt(pixelPt, center, mInvert, mapWidth, mapHeight);
    }

    /**
     * 像素地图坐标转屏幕坐标
     */
    public OPoint toScreenPoint(OPoint pixelPt) {
        // Forward counterpart of toPixelsPoint: the scale matrix is passed only when the factor is
        // not 1.
        Matrix matrix = null;
        OPoint center = new OPoint(CenterX, CenterY);
        int mapWidth = getWidth();
        int mapHeight = getHeight();
        if (1 != _ScaleFactor)// 存在缩放时加入缩放变换
        {
            matrix = new Matrix();
            matrix.postScale(_ScaleFactor, _ScaleFactor, _ScaleCenter.getX(), _ScaleCenter.getY());
        }
        return ProjConvert.pixlesPtToScreenPt(pixelPt, center, matrix, mapWidth, mapHeight);
    }

    /**
     * 屏幕坐标转地图坐标
     */
    public OPoint screenToProjPoint(OPoint screenPt) {
        // Returns null before any layer supplies a spatial reference, and for any reference ID
        // other than the two handled.
        if (_DefSpatialReference == null) {
            return null;
        }
        OPoint tilePt = toPixelsPoint(screenPt);
        OPoint mapPt = null;
        switch (_DefSpatialReference.getID()) {
            case SpatialReference.LOCAL_DB_09__MERCATOR:
                TiledLayer.TileInfo tileInfo = _DefSpatialReference.getTileInfo();
                // Uses the resolution of the current level from the spatial reference's own tile
                // info, then negates Y, mirroring projPointToPixelsPoint.
                mapPt = ProjConvert.fromPixlesPt(tilePt, (float) tileInfo._Resolutions[_Level], tileInfo.Origin, null);
                mapPt.setY(-mapPt.getY());
                break;
            case SpatialReference.LOCAL_OCN:
                // The OCN conversion takes the level count minus the current level rather than the
                // level itself.
                mapPt = ProjConvert.pixlesPtToOcnPt(tilePt, _DefSpatialReference.getLevels() - _Level);
                break;
        }
        return mapPt;
    }

    /**
     * 地图坐标转屏幕坐标
     */
    public OPoint projPointToScreen(OPoint mapPt) {
        return toScreenPoint(projPointToPixelsPoint(mapPt));
    }

    /**
     * 地图坐标转瓦片像素位置
     */
    public OPoint projPointToPixelsPoint(OPoint mapPt) {
        OPoint tilePt = null;
        // Needs a spatial reference from an added layer, since it is dereferenced without a check;
        // unknown IDs return null.
        switch (_DefSpatialReference.getID()) {
            case SpatialReference.LOCAL_OCN:
                tilePt = ProjConvert.ocnPtToPixelsPt(mapPt, _DefSpatialReference.getLevels() - _Level);
                break;
            case SpatialReference.LOCAL_DB_09__MERCATOR:
                tilePt = ProjConvert.toPixlesPt(mapPt, (float) _TileInfo._Resolutions[_Level], _TileInfo.Origin, null);
                tilePt.setY(-tilePt.getY());
                break;
        }
        return tilePt;
    }

    /**
     * Appends the layer, and its index is its list position. A spatial reference from the newest
     * layer that has one becomes the map default, and each TiledLayer resets level, bounds, tile
     * info and center.
     */
    public int addLayer(Layer layer) {
        _Layers.add(layer);
        layer.setMap(this);
        layer.setIndex(_Layers.size() - 1);
        if (layer.getSpatialReference() != null) {
            _DefSpatialReference = layer.getSpatialReference();
        }
        if (layer instanceof TiledLayer) {
            TiledLayer tiledMapLayer = (TiledLayer) layer;
            _Level = tiledMapLayer.getCurrentLevel();
            _MaxLevel = tiledMapLayer.getMaxLevel();
            _MinLevel = tiledMapLayer.getMinLevel();
            OPoint center = tiledMapLayer.getPixelsCenter();
            _TileInfo = tiledMapLayer.getTileInfo();
            CenterX = (int) center.getX();
            CenterY = (int) center.getY();
        }
        if (layer.isVisible()) {
            // The refresh after starting a visible layer does nothing until InitLayers has run.
            layer.start();
            // 如果地图尚未初始化完毕，则不刷新
            refresh();
        }
        return _Layers.size() - 1;
    }

    /**
     * Destroys each layer before clearing the list, so nothing keeps a reference to a destroyed
     * layer.
     */
    public void removeAll() {
        int len = _Layers.size();
        for (int i = 0; i < len; i++) {
            Layer layer = _Layers.get(i);
            layer.destroy();
        }
        _Layers.clear();
    }

    public void startAll() {
        int len = _Layers.size();
        for (int i = 0; i < len; i++) {
            Layer layer = _Layers.get(i);
            layer.start();
        }
        // The pause flag is cleared only after every layer has been started.
        _IsPause = false;
    }

    private boolean _IsPause = false;

    public void pauseAll() {
        // Set before pausing the layers, so centerAtPixels ignores moves made while they pause.
        _IsPause = true;
        int len = _Layers.size();
        for (int i = 0; i < len; i++) {
            Layer layer = _Layers.get(i);
            layer.pause();
        }
    }

    /**
     * The layer is detached and paused, not destroyed; ArrayList.remove throws
     * IndexOutOfBoundsException for an out-of-range index.
     */
    public void removeLayer(int layerIndex) {
        Layer layer = _Layers.remove(layerIndex);
        layer.setMap(null);
        layer.pause();
    }

    public void removeLayer(Layer layer) {
        // Null is ignored; a layer not in the list is still detached and paused.
        if (layer == null) {
            return;
        }
        _Layers.remove(layer);
        layer.setMap(null);
        layer.pause();
    }

    public void refresh(int what, int severity) {
        if (!_IsInitialized) {
            return;
        }
        synchronized (_MapStateLocker) {
            // Snapshot of center, level, transformation, scaling matrix, state and animation time,
            // taken under the lock so the values belong together.
            MapDrawData data = new MapDrawData(severity, getPixelsCenter(), _Level, getMapTransformation(), _ScalingMatrix, _MapState, AnimationUtils.currentAnimationTimeMillis());
            Message msg = new Message();
            Bundle b = new Bundle();
            // The snapshot travels as a Serializable in the message Bundle rather than as msg.obj.
            b.putSerializable("Data", data);
            msg.setData(b);
            msg.what = what;
            // A -9998 request replaces queued -99999 plain refreshes and -999 pan redraws, so only
            // the newest full draw is kept.
            if (what == -9998) {
                Handler handler = _MapSurface.DrawMapHandler;
                handler.removeMessages(-99999);
                handler.removeMessages(-999);
            }
            _MapSurface.DrawMapHandler.sendMessage(msg);
        }
    }

    public void refresh() {
        refresh(-99999, MapDrawData.NORMAL);
    }

    public void refresh(int what) {
        refresh(what, MapDrawData.NORMAL);
    }

    /**
     * Single-tile redraw with code -99, sent even before initialization; scrollMap and
     * centerAtPixels drop these while still queued.
     */
    void refresh(Layer layer, int level, int col, int row) {
        MapDrawData data = new MapDrawData(layer, level, col, row, AnimationUtils.currentAnimationTimeMillis());
        Bundle b = new Bundle();
        b.putSerializable("Data", data);
        Message msg = new Message();
        msg.what = -99;
        msg.setData(b);
        _MapSurface.DrawMapHandler.sendMessage(msg);
    }

    /**
     * Returns to an unscaled view: factor 1 and a null _ScaleCenter together, so the
     * transformation methods take their identity branch.
     */
    void reset(int centerX, int centerY, int level) {
        CenterX = centerX;
        CenterY = centerY;
        this._ScaleFactor = 1.0f;
        this._ScaleCenter = null;
        _ScalingMatrix.reset();
        this._Level = level;
    }

    /**
     * Purges every draw code this class sends: tile, zoom, pan and plain refresh.
     */
    void clearDrawCache() {
        Handler handler = _MapSurface.DrawMapHandler;
        handler.removeMessages(-99);
        handler.removeMessages(-9998);
        handler.removeMessages(-999);
        handler.removeMessages(-99999);
    }

    private MapOnTouchListener _MapOnTouchListener;

    /**
     * Each layer is initialized in list order; only afterwards is the refresh gate opened.
     */
    void InitLayers() {
        for (int i = 0; i < _Layers.size(); i++) {
            Layer layer = _Layers.get(i);
            // 只初始化，并不显示
            layer.initLayer();
        }
        _IsInitialized = true;
    }

    public SpatialReference getSpatialReference() {
        return _DefSpatialReference;
    }

    /**
     * 获取当前地图包含的图层
     */
    public Layer[] getLayers() {
        // Returns a copy, so changing the array does not change the map's layer list.
        return _Layers.toArray(new Layer[_Layers.size()]);
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
        // Each added child moves to the top, so the newest overlay draws above the map and earlier
        // overlays.
        bringChildToFront(child);
    }

    @Override
    public void removeAllViewsInLayout() {
        // 直接从视图中去掉所有的子视图，除了地图本身外(在第一层)
        int count = getChildCount();
        // Stops at index 1, so child 0 (the surface or the message label) always stays.
        for (int i = count - 1; i > 0; i--) {
            super.removeViewAt(i);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }

    /**
     * 布局子视图
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each visible child's top-left corner comes from its alignment, or from ScreenPoint when
        // NONE, then the offsets are added. Example: CENTER in a 400 px wide view with a 100 px
        // child and no padding gives left (400-100)/2 = 150.
        int count = getChildCount();
        // 根据开始定义的LayoutParams属性中的左上角点坐标值计算其相对视图左上角点坐标
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The cast holds because checkLayoutParams accepts only MapView.LayoutParams and the
            // generators convert any other kind.
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int viewHeight = child.getMeasuredHeight();
            int viewWidth = child.getMeasuredWidth();
            int childLeft = 0;
            int childTop = 0;
            switch (params.Alignment) {
                case LayoutParams.TOP_LEFT:
                    childLeft = getPaddingLeft();
                    childTop = getPaddingTop();
                    break;
                case LayoutParams.TOP_CENTER:
                    childLeft = (getWidth() - viewWidth) / 2 + getPaddingLeft();
                    childTop = getPaddingTop();
                    break;
                case LayoutParams.TOP_RIGHT:
                    childLeft = getWidth() - viewWidth - getPaddingRight();
                    childTop = getPaddingTop();
                    break;
                case LayoutParams.CENTER_LEFT:
                    childLeft = getPaddingLeft();
                    childTop = (getHeight() - viewHeight) / 2 + getPaddingTop();
                    break;
                case LayoutParams.CENTER:
                    childLeft = (getWidth() - viewWidth) / 2 + getPaddingLeft();
                    childTop = (getHeight() - viewHeight) / 2 + getPaddingTop();
                    break;
                case LayoutParams.CENTER_RIGHT:
                    childLeft = getWidth() - viewWidth - getPaddingRight();
                    childTop = (getHeight() - viewHeight) / 2 + getPaddingTop();
                    break;
                case LayoutParams.BOTTOM_LEFT:
                    childLeft = getPaddingLeft();
                    childTop = getHeight() - viewHeight - getPaddingBottom();
                    break;
                case LayoutParams.BOTTOM_CENTER:
                    childLeft = (getWidth() - viewWidth) / 2 + getPaddingLeft();
                    childTop = getHeight() - viewHeight - getPaddingBottom();
                    break;
                case LayoutParams.BOTTOM_RIGHT:
                    childLeft = getWidth() - viewWidth - getPaddingRight();
                    childTop = getHeight() - viewHeight - getPaddingBottom();
                    break;
                case LayoutParams.NONE:
                    childLeft = (int) params.ScreenPoint.getX() + getPaddingLeft();
                    childTop = (int) params.ScreenPoint.getY() + getPaddingTop();
                    break;
            }
            childLeft += params.OffsetX;
            childTop += params.OffsetY;
            child.layout(childLeft, childTop, childLeft + viewWidth, childTop + viewHeight);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params are placed at the top-left corner using NONE with a (0,0)
        // screen point.
        return new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.NONE, 0, 0);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MapView.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MapView.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Keeps the source width and height; Alignment stays 0, which is NONE, and the offsets are
        // 0.
        return new MapView.LayoutParams(p);
    }

    /**
     * 视图大小测量
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures each child, then takes the right and bottom edge the child reaches under its
        // alignment and keeps the maximum. These edges use getWidth and getHeight from the last
        // layout, which are 0 before the first one.
        int count = getChildCount();
        int maxHeight = 0;
        int maxWidth = 0;
        // 测量所有子视图
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // 根据开始定义的LayoutParams属性中的左上角点坐标值计算其相对视图左上角点坐标
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int viewHeight = child.getMeasuredHeight();
            int viewWidth = child.getMeasuredWidth();
            int childRight = 0;
            int childBottom = 0;
            switch (params.Alignment) {
                case LayoutParams.TOP_LEFT:
                    childRight = viewWidth;
                    childBottom = viewHeight;
                    break;
                case LayoutParams.TOP_CENTER:
                    childRight = (getWidth() + viewWidth) / 2;
                    childBottom = viewHeight;
                    break;
                case LayoutParams.TOP_RIGHT:
                    childRight = getWidth();
                    childBottom = viewHeight;
                    break;
                case LayoutParams.CENTER_LEFT:
                    childRight = viewWidth;
                    childBottom = (getHeight() + viewHeight) / 2;
                    break;
                case LayoutParams.CENTER:
                    childRight = (getWidth() + viewWidth) / 2;
                    childBottom = (getHeight() + viewHeight) / 2;
                    break;
                case LayoutParams.CENTER_RIGHT:
                    childRight = getWidth();
                    childBottom = (getHeight() + viewHeight) / 2;
                    break;
                case LayoutParams.BOTTOM_LEFT:
                    childRight = viewWidth;
                    childBottom = getHeight();
                    break;
                case LayoutParams.BOTTOM_CENTER:
                    childRight = (getWidth() + viewWidth) / 2;
                    childBottom = getHeight();
                    break;
                case LayoutParams.BOTTOM_RIGHT:
                    childRight = getWidth();
                    childBottom = getHeight();
                    break;
                case LayoutParams.NONE:
                    childRight = (int) params.ScreenPoint.getX() + viewWidth;
                    childBottom = (int) params.ScreenPoint.getY() + viewHeight;
                    break;
            }
            childRight += params.OffsetX;
            childBottom += params.OffsetY;
            maxWidth = Math.max(maxWidth, childRight);
            maxHeight = Math.max(maxHeight, childBottom);
        }
        // Padding and the suggested minimums are applied, then resolveSize fits the result to the
        // parent's constraints.
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    /**
     * 视图图层继承LayoutParams
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Nine fixed anchors; NONE places the child at ScreenPoint instead.
         */
        public static final int NONE = 0;
        public static final int TOP_LEFT = 1;
        public static final int TOP_CENTER = 2;
        public static final int TOP_RIGHT = 3;
        public static final int CENTER_LEFT = 4;
        public static final int CENTER = 5;
        public static final int CENTER_RIGHT = 6;
        public static final int BOTTOM_LEFT = 7;
        public static final int BOTTOM_CENTER = 8;
        public static final int BOTTOM_RIGHT = 9;

        public OPoint ScreenPoint;
        public int Alignment;
        public int OffsetX;
        public int OffsetY;

        /**
         * A null screenPoint becomes (0,0), so onLayout and onMeasure never dereference null.
         */
        public LayoutParams(int width, int height, OPoint screenPoint, int alignment, int offsetX, int offsetY) {
            super(width, height);
            if (screenPoint != null) {
                ScreenPoint = screenPoint;
            } else {
                ScreenPoint = new OPoint(0, 0);
            }
            this.Alignment = alignment;
            OffsetX = offsetX;
            OffsetY = offsetY;
        }

        /**
         * Only width and height come from XML attributes; the child is placed with NONE at the
         * origin.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            ScreenPoint = new OPoint(0, 0);
            Alignment = MapView.LayoutParams.NONE;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            ScreenPoint = new OPoint(0, 0);
        }
    }
}
