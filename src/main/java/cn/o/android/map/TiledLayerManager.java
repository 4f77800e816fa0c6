/*
 * Turns raw tile bytes into Bitmaps for a tiled map layer and moves those bytes to and from the
 * storage cache. It supplies the MapTilesManager hooks: ConvertTo decodes bytes, getNullData gives
 * a placeholder image, and readDiskData, saveDiskData and deleteDiskData do the disk work. The
 * compact flag chooses between two kinds of cache call. Compact calls take a file header, the tile
 * key and the loader count, while plain calls use one entry per tile. The flag and the bitmap
 * config are read on every call, so changing them affects only later tiles.
 */
package cn.o.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.o.android.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class TiledLayerManager extends MapTilesManager<Bitmap>
{
    /**
     * Placeholder bitmap decoded once from the nopic.png asset; it stays null until getNullData
     * succeeds.
     */
    private Bitmap _Nopic = null;
    private static final Object _LockObj = new Object();

    /**
     * Passed both to the base constructor and to every compact cache call in this class.
     */
    private static final int LOADER_COUNT = 4;

    /**
     * When true, which is the default, tiles go through the compact cache calls; when false, each
     * tile is its own cache entry.
     */
    private boolean _IsSavedCompact = true;

    /**
     * 是否使用紧凑模式保存地图切片
     * @param b : 是否使用紧凑模式保存地图切片
     */
    public void setSaveCompactCache(boolean b)
    {
    	_IsSavedCompact = b;
    }

    public TiledLayerManager(ITiledLayer owner,String cachePath)
    {
        super(owner, LOADER_COUNT,cachePath);

    }

    /**
     * Decode config for loaded tiles, RGB_565 by default at 2 bytes per pixel; the placeholder
     * always decodes as RGB_565 whatever this is set to.
     */
    private Bitmap.Config _Config = Bitmap.Config.RGB_565;
    public void setMapDrawQuality(Bitmap.Config config)
    {
    	this._Config = config;
    }
    
    @Override
    protected Bitmap ConvertTo(byte[] data, String path, int level, int col, int row, boolean downloaded) {

    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPurgeable = true;
    	options.inPreferredConfig = _Config;

        // decodeByteArray returns null if the bytes are not a decodable image; path, level, col,
        // row and downloaded are not used here.
        return BitmapFactory.decodeByteArray(data, 0, data.length,options);

    }


    @Override
    protected Bitmap getNullData() {
        // Checked once without the lock and again inside it, so the first caller reads the asset;
        // if loading fails the field stays null, null is returned and the next call tries again.
        if (_Nopic == null) {

            synchronized (_LockObj) {

                if (_Nopic==null)
                {
                    try {

                        // The owner is cast to Layer to reach the map's Context and, through it,
                        // the app assets.
                        InputStream inStream = ((Layer) _Owner)._Map.getContext().getAssets().open("nopic.png");

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] data = new byte[1024];

                        int size = 0;

                            //读取图片数据
                        while((size = inStream.read(data)) != -1){
                            // Copies the asset in 1024-byte chunks until read returns -1 at the
                            // end of the stream.
                            bos.write(data, 0, size);
                        }

                        bos.close();
                        inStream.close();

                        data = bos.toByteArray();
                        
                    	BitmapFactory.Options options = new BitmapFactory.Options();
                    	options.inPurgeable = true;
                    	options.inPreferredConfig = Bitmap.Config.RGB_565;
                    	
                        _Nopic = BitmapFactory.decodeByteArray(data, 0, data.length,options);
                    } catch (Exception e) {

                    	
                        e.printStackTrace();
                    }
                }
            }
        }


        return _Nopic;
    }

    private static final int COMPACT_FILE_HEAD = 0x00010001;
    @Override
    protected byte[] readDiskData(String path,int level, int col, int row) throws IOException 
    {

        // In compact mode a tile is found by header, path, level, column, row and loader count
        // rather than by a file name.
        if (_IsSavedCompact)
        	return _StorageCache.readCompactData(COMPACT_FILE_HEAD,path, level, col, row, LOADER_COUNT);
        else
        {
            // Non-compact key in the form path/level/col/row, where saveDiskData writes the file;
            // it must match the key built in deleteDiskData.
            String k = path + "/" + level + "/" + col + "/" + row;
            return _StorageCache.readData(k);
        }
    }

    @Override
    protected void saveDiskData(byte[] srcData, MapTile<Bitmap> tile,String subdir,String fileName) throws IOException {

        // Non-compact saves use the subdir and fileName supplied by the caller.
        if (_IsSavedCompact)
        	_StorageCache.saveCompactData(COMPACT_FILE_HEAD,tile.getPath(),tile.getLevel(), tile.getCol(), tile.getRow(), LOADER_COUNT, srcData, 0, srcData.length);
        else
        	_StorageCache.saveData(subdir, fileName, srcData, 0, srcData.length);
    }

    @Override
    protected void deleteDiskData(String path,int level, int col, int row) 
    {

        if (_IsSavedCompact)
        {
            // A failed compact delete is only printed, and the debug log line below still runs.
            try {
            	_StorageCache.deleteCompactData(COMPACT_FILE_HEAD,path,level, col, row, LOADER_COUNT);
            } catch (IOException e) {

                e.printStackTrace();
            }
            LogUtils.d("TiledLayerManager", "deleteDiskData-"+path+"/"+level + "/" + col + "/" + row);
        }
        else
        {
            String k = path + "/" + level + "/" + col + "/" + row;
            _StorageCache.deleteData(k);
        }


    }
}
