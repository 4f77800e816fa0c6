/*
 * Caches map data as files under a fixed directory on external storage, in two forms: whole files
 * (raw bytes or Java-serialized objects) addressed by a relative path, and compact tiles packed
 * into shared files. Compact tiles of one level are grouped per 128×128 block into a data file,
 * which grows by appending each tile after a 4-byte header, and an index file of 4 + 128·128·8 =
 * 131076 bytes whose slots hold each tile's offset and length. Index files are memory-mapped once
 * per instance and reused by every later compact read, save and delete until clear() drops them.
 */
package cn.o.android.map;

import cn.o.android.utils.DeviceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;

/**	地图缓存接口，提供将地图信息保存到手机中，下一次读取的时候直接从本地读取，提高地图性能。*/
class MapTilesStorageCache
{
	/*	所有的数据都保存在SD卡上面，路径是"SD卡的根路径/OCN/CACHE/..."	*/
	//-----------------------------------------------------------------------------------------------------------
	/**	缓存的根路径，一般的地图缓存保存在"SD卡的根路径/OCN/CACHE/地图本身名称/"下面。**/
	private String _Path = "";
	
	/**	保存数据的根路径。默认的地理数据，以及后续更新的数据都保存在这个文件夹里面，切记根路径名不能随意变化。	*/
	private static final String _Root = "/OCN/CACHE/";
		
	/**
	 * Copy buffer for readData, so files are read in chunks of at most 1024 bytes.
	 */
	private final byte[] _Buffer = new byte[1024];//缓存数据的字节数组
	/**
	 * Index-file mappings keyed by the full index-file path; the compact methods look here first
	 * and map the file only on a miss.
	 */
	private final ConcurrentHashMap<String, MappedByteBuffer> _MappedBuffer= new ConcurrentHashMap<String, MappedByteBuffer>();
	/**
	 * Guards the creation of new mappings, so two threads missing the same key map the file once;
	 * lookups that hit do not take this lock.
	 */
	private final Object _LockObj = new Object();

	//-----------------------------------------------------------------------------------------------------------
	
    public MapTilesStorageCache()
    {
    	// Every relative path handed to the methods below is appended to this root.
    	_Path = DeviceManager.getStoragePath() + _Root +"/";
    }
    
	/**
	 * Reads the whole file into memory, returning null when storage is unusable, when the file is
	 * missing or when it is empty, so callers cannot tell an empty file from an absent one.
	 */
	public byte[] readData(String filePath) throws IOException
	{
		if(!DeviceManager.storageUsable()) return null;//SD卡不可用是返回空
		File file = new File(_Path + filePath);
		if(!file.exists()) return null;
		int bytes = 0;
		BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file));
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try
		{
			while((bytes = inStream.read(_Buffer)) != -1)
			{
				outStream.write(_Buffer, 0, bytes);
			}
		}
		finally
		{
			inStream.close();
		}
		outStream.close();
		byte[] data = outStream.toByteArray();
		if(data.length == 0) return null;
		return data;			
	}
	
	/**
	 * 
	 * @param filePath		"/"分割的子文件名
	 */
	public void deleteData(String filePath)
	{
		if(!DeviceManager.storageUsable()) return;//SD卡不可用是返回空
		File file = new File(_Path + filePath);
		if(!file.exists()) return;
		// The result of delete() is ignored, so a file that cannot be removed is not reported.
		file.delete();
	}
	
	/**
	 * 	保存地图数据，不会覆盖已存在的文件，如需要覆盖，需要先删除。
	 * @param filePath		文件保存的路径，用"/"分割的子文件名
	 * @param name			文件名
	 * @param data			文件数据
	 * @param index			文件开始的下标
	 * @param length		文件长度
	 * @return				true表示保存成功，否则表示文件已存在，不再保存。
	 */
	public boolean saveData(String filePath, String name, byte[] data, int index, int length) throws IOException
	{
		if(!DeviceManager.storageUsable()) return false;//SD卡不可用是返回false
		File file = new File(_Path + filePath);
		if(!file.exists())
		{
			// mkdirs also creates any missing parent folders of the cache path.
			file.mkdirs();
		}
		file = new File(_Path + filePath + "/" + name);
		// createNewFile only succeeds when the name is not taken, which is how an existing file is
		// left untouched and false is returned.
		if(file.createNewFile())
		{
			BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
			try
			{
				outStream.write(data, index, length);
				outStream.flush();
			}
			catch(IOException e)
			{
				file.delete();	//写入失败时删除不完整的文件，以免以后当作已存在而不再保存
				throw e;
			}
			finally
			{
				outStream.close();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 保存地图数据，不会覆盖已存在的文件，如需要覆盖，需要先删除。
	 * @param filePath		文件保存的路径，用"/"分割的子文件名
	 * @param name			文件名
	 * @param data			文件数据
	 * @return				true表示保存成功，否则表示文件已存在，不再保存。
	 */
	public boolean saveData(String filePath, String name, byte[] data) throws IOException
	{
		// Writes the whole array; data must not be null.
		return saveData(filePath, name, data, 0, data.length);
	}
	
	/**
	 * 保存序列化对象
	 * @param data		需要保存的对象（必需是实现了Serializable接口的对象）
	 * @param filePath	文件保存的路径，用"/"分割的子文件名
	 * @param name		文件名
	 * @return			true成功，false失败
	 * @throws IOException 
	 */
	public boolean saveObject(Object data, String filePath, String name) throws IOException
	{
        if(!DeviceManager.storageUsable()) return false;	//SD卡不可用是返回false
        File file = new File(_Path + filePath);
        if(!file.exists()) file.mkdirs();
        file = new File(_Path + filePath + "/" + name);
        // Same create-only-if-absent rule as saveData: an existing file is never replaced.
        if(file.createNewFile())
        {
        	FileOutputStream fileStream = new FileOutputStream(file);
        	try
        	{
        		ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
        		objectStream.writeObject(data);
        		objectStream.close();
        	}
        	catch(IOException e)
        	{
        		file.delete();	//写入失败时删除不完整的文件，以免以后当作已存在而不再保存
        		throw e;
        	}
        	finally
        	{
        		fileStream.close();
        	}
        	return true;
        }
        return false;
	}

	/**
	 * 读取序列化对象
	 * @param filePath	文件保存的路径，用"/"分割的子文件名
	 * @return			失败或不成功返回空
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public Object readObject(String filePath) throws IOException, ClassNotFoundException
	{
        if(!DeviceManager.storageUsable()) return null;	//SD卡不可用是返回null
        File file = new File(_Path + filePath);
        if(file.exists())
        {
        	FileInputStream fileStream = new FileInputStream(file);
        	try
        	{
        		ObjectInputStream objectStream = new ObjectInputStream(fileStream)
        		{
        			//文件在共享的存储卡上，只还原本库和Java基础类型（java.lang、java.util）的对象
        			@Override
        			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        			{
        				// The pattern admits arrays of primitives such as "[I" or "[[B", and names
        				// under cn.o.android, java.lang or java.util, with or without leading "[L"
        				// array markers; any other class name makes readObject fail with
        				// InvalidClassException before the class is resolved.
        				if(!desc.getName().matches("\\[+[ZBCSIJFD]|(\\[+L)?(cn\\.o\\.android|java\\.lang|java\\.util)\\..+"))
        					throw new InvalidClassException(desc.getName(), "not a map cache type");
        				return super.resolveClass(desc);
        			}
        		};
        		Object object = objectStream.readObject();
        		objectStream.close();
        		return object;
        	}
        	finally
        	{
        		fileStream.close();
        	}
        }
        // A missing file gives null rather than an exception.
        return null;
	}
	
	//每个索引文件包含的行列数
	private static final int FILE_INDEX_COUNT	= 128;				
	/**
	 * One index slot: an int data offset followed by an int data length.
	 */
	private static final int FILE_INDEX_DATA_LEN = 2 * 4;			//2个int * 4byte
	/**
	 * Size of the int header written at the start of both the index file and the data file.
	 */
	private static final int COMPACT_FILE_HEAD_LEN = 4 ;			//头文件的长度 4byte

	/**
	 * 把相关数据保存到本地
	 * @param head		文件头校验值
	 * @param path		缓存路径
	 * @param argL		缓存层级
	 * @param argC		缓存列号		
	 * @param argR  	缓存行号
	 * @param argS   	缩放因子
	 * @param data		缓存数据
	 * @return			true表示缓存成功
	 * @throws IOException 
	 */
	public boolean saveCompactData(int head, String path, int argL, int argC, int argR, int argS, byte[] data) throws IOException
	{	
		// Stores the whole array; data must not be null.
		return saveCompactData(head, path, argL, argC, argR, argS, data, 0, data.length);
	}

	/**
	 * 把相关数据保存到本地
	 * @param head		文件头校验值
	 * @param path		缓存路径
	 * @param argL		缓存层级
	 * @param argC		缓存列号		
	 * @param argR		缓存行号
	 * @param argS		缩放因子
	 * @param data		缓存数据
	 * @param datIdx	数据开始的下标
	 * @param datLen	数据的长度	
	 * @return			true表示缓存成功
	 * @throws IOException 
	 */
	public boolean saveCompactData(int head, String path, int argL, int argC, int argR, int argS, byte[] data, int datIdx, int datLen) throws IOException
	{
	    if (!DeviceManager.storageUsable()) return false;
		// Cells are split by flag = |argC+argR| mod argS into separate file sets, and the column
		// is compressed by argS; e.g. argS 2, argC 5, argR 3 gives flag 0, col floor(8/2) = 4 and
		// row 3. An argS of 0 throws ArithmeticException here.
		int flag = Math.abs(argC + argR) % argS;
		int col = (int)Math.floor((double)(argC - flag + argR) / argS);
		int row = argR;
		
		// Floor division keeps negative coordinates in the right block: col -201 gives startC -2
		// and an in-block column of -201 + 256 = 55, so in-block indices stay in 0..127.
		int startC = (int)Math.floor(col / (double)FILE_INDEX_COUNT);
		int startR = (int)Math.floor(row / (double)FILE_INDEX_COUNT);
		int indexC = col - (startC * FILE_INDEX_COUNT); //文件内部列号
		int indexR = row - (startR * FILE_INDEX_COUNT); //文件内部行号
		
		String root = _Path + path + "/" + argL ;				
		File file = new File(root);
		if(!file.exists()) file.mkdirs();	//文件夹不存在就建立一下

		// Minus signs become "M" in file names, so block (-2,-2) with flag 0 uses "CM2RM2.OIx0"
		// and "CM2RM2.ODa0".
		String idxName = ("C" + startC + "R" + startR + ".OIx" + flag).replace("-", "M");
		String datName = ("C" + startC + "R" + startR + ".ODa" + flag).replace("-", "M");
		file = new File(root + "/" + datName);
		// The bytes go into the data file first and the index slot is written only afterwards,
		// with the offset returned here; if the data write throws, the index is not touched.
		int dataIdx = createCompactDataFile(file, head, data, datIdx, datLen);
		
		String fileStr = root + "/" + idxName;	
		return createCompactIndexFile(fileStr, head, indexC, indexR, dataIdx, datLen);
	}

	/**
	 * 创建数据文件保存数据
	 * @param file   数据文件的File对象
	 * @param head   文件头校验值
	 * @param data	 缓存数据
	 * @param datIdx 数据开始的下标
	 * @param datLen 数据的长度	
	 * @return  返回数据在文件中的起始位置
	 * @throws IOException
	 */
	//同一数据文件可能被多个线程（包括共用缓存目录的其他缓存对象）同时写入，取文件长度和映射区域须一次完成
	private static synchronized int createCompactDataFile(File file, int head, byte[] data, int datIdx, int datLen) throws IOException
	{
		RandomAccessFile raFile;
		FileChannel channel;
		if (!file.exists())
		{
			// A new data file starts with the head as its header; only the 4 bytes put before
			// flip() are written, so the first tile lands at offset 4.
			raFile = new RandomAccessFile(file, "rw");
			channel = raFile.getChannel();
			ByteBuffer buffer = ByteBuffer.allocateDirect(FILE_INDEX_DATA_LEN);
			buffer.putInt(head); //调用 putInt存放 int型数据。	
			buffer.flip(); //拍扁一下，集合的position属性值置 0，limit的值设为当前 position的值	
			channel.write(buffer);
		}
		else
		{
			raFile = new RandomAccessFile(file, "rw");	
			channel = raFile.getChannel();
		}
		// Each tile is appended at the current end: mapping datLen bytes READ_WRITE past the end
		// extends the file, so a 4-byte file and a 100-byte tile give offset 4 and a length of
		// 104.
		long dataIdx = raFile.length();
		MappedByteBuffer mappedbuffer = channel.map(FileChannel.MapMode.READ_WRITE, dataIdx, datLen);
		
		// A mapping stays valid after its channel is closed, so the file handles are released
		// before the bytes are copied in.
		channel.close();
		raFile.close();
		
		mappedbuffer.put(data, datIdx, datLen); //写入部分数据
		mappedbuffer.force(); // 强制输出更改到磁盘
		
		return (int)dataIdx;
	}
	
	/**
	 * 创建索引文件
	 * @param fileStr 			索引文件名
	 * @param head				文件头校验值
	 * @param col				文件内部列号
	 * @param row				文件内部行号
	 * @param daIdx				数据在文件中的起始位置
	 * @param daLen				数据的长度
	 * @throws IOException 
	 */
	private boolean createCompactIndexFile(String fileStr, int head, int col, int row, int daIdx, int daLen) throws IOException
	{
		MappedByteBuffer buffer;
		if(_MappedBuffer.containsKey(fileStr))
		{
			buffer = _MappedBuffer.get(fileStr);
		}
		else
		{
			// A second containsKey check under the lock stops two threads that both missed from
			// mapping the same file twice.
			synchronized(_LockObj)
			{
				if(_MappedBuffer.containsKey(fileStr))
				{
					buffer = _MappedBuffer.get(fileStr);
				}
				else
				{
					File file = new File(fileStr);
					RandomAccessFile raFile;
					FileChannel channel;
		
					if (!file.exists()) 
					{
						// A new index file gets the head as its first 4 bytes and is forced to
						// disk before the whole file is mapped.
						raFile = new RandomAccessFile(file, "rw");
						channel = raFile.getChannel();
						ByteBuffer byteBuffer = ByteBuffer.allocateDirect(COMPACT_FILE_HEAD_LEN);
						byteBuffer.putInt(head); //调用 putInt存放 int型数据。
						byteBuffer.flip(); //拍扁一下，集合的position属性值置 0，limit的值设为当前 position的值
						channel.write(byteBuffer);	
						channel.force(false);
					}
					else 
					{
						raFile = new RandomAccessFile(file, "rw");	
						channel = raFile.getChannel();				
					}
					
					//映射整个索引文件的内容
					long size = COMPACT_FILE_HEAD_LEN + (FILE_INDEX_COUNT * FILE_INDEX_COUNT * FILE_INDEX_DATA_LEN);
					// Mapping the full index size from 0 extends a new file to 131076 bytes; the
					// mapping is cached, so later calls write through it without reopening the
					// file.
					buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, size);
					_MappedBuffer.put(fileStr, buffer);
		
					channel.close();
					raFile.close();
				}
			}
		}
		// Slots are row-major: in-block column 4, row 3 gives 4 + (3·128 + 4)·8 = 3108, with the
		// offset at 3108 and the length at 3112. Saving the same cell again replaces the slot, and
		// the old bytes stay in the data file.
		int index = COMPACT_FILE_HEAD_LEN + ((row * FILE_INDEX_COUNT + col) * FILE_INDEX_DATA_LEN);	
		buffer.putInt(index, daIdx);
		buffer.putInt(index + 4, daLen);
		buffer.force(); // 强制输出更改到磁盘
		
		return true;
	}

	/**
	 * 根据相关参数读取本地的缓存数据
	 * @param head	文件头校验值
	 * @param path 	缓存路径
	 * @param argL 	缓存层级
	 * @param argC 	缓存列号		
	 * @param argR	缓存行号
	 * @param argS  缩放因子
	 * @return 		null表示没有数据
	 * @throws IOException 
	 */
	public byte[] readCompactData(int head, String path, int argL, int argC, int argR, int argS) throws IOException
	{
	    if (!DeviceManager.storageUsable()) return null;
		// This derivation must match saveCompactData exactly, or reads look in the wrong file or
		// slot.
		int flag = Math.abs(argC + argR) % argS;
		int col = (int)Math.floor((double)(argC - flag + argR) / argS);
		int row = argR;

		int startC = (int)Math.floor(col / (double)FILE_INDEX_COUNT);
		int startR = (int)Math.floor(row / (double)FILE_INDEX_COUNT);
		int indexC = col - (startC * FILE_INDEX_COUNT); //文件内部列号
		int indexR = row - (startR * FILE_INDEX_COUNT); //文件内部行号
	
		String idxName = ("C" + startC + "R" + startR + ".OIx" + flag).replace("-", "M");
		String datName = ("C" + startC + "R" + startR + ".ODa" + flag).replace("-", "M");
		String fileStr = _Path + path + "/" + argL + "/" + idxName;
	
		MappedByteBuffer buffer;
		if (!_MappedBuffer.containsKey(fileStr))
		{
			File file = new File(fileStr);
			// A missing index file means nothing was saved for this block; null is returned and no
			// file is created.
			if (!file.exists()) return null;	
			synchronized(_LockObj)
			{
				if(_MappedBuffer.containsKey(fileStr))
				{
					buffer = _MappedBuffer.get(fileStr);
				}
				else
				{
					//读取整个缓存文件的内容
					RandomAccessFile raFile = new RandomAccessFile(file, "rw");
					FileChannel channel = raFile.getChannel();
					long size = COMPACT_FILE_HEAD_LEN + (FILE_INDEX_COUNT * FILE_INDEX_COUNT * FILE_INDEX_DATA_LEN);
					// Mapped READ_WRITE even for a read because the cached mapping is later reused
					// by saves and deletes.
					buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, size);
					channel.close();
					raFile.close();
			
					_MappedBuffer.put(fileStr, buffer);
				}		
			}
		}
		else 
		{
			buffer = _MappedBuffer.get(fileStr);
		}
	
		int index = COMPACT_FILE_HEAD_LEN + ((indexR * FILE_INDEX_COUNT + indexC) * FILE_INDEX_DATA_LEN);	
		int datIdx = buffer.getInt(index);
		int datLen = buffer.getInt(index + 4);
		// A zero length marks an empty or deleted slot; the header is not compared when reading.
		if (datLen == 0) return null;
	
		return readDataFile(_Path + path + "/" + argL + "/" + datName, datIdx, datLen);
	}
	
	/**
	 * 	读取缓存数据
	 * @param file		数据文件名
	 * @param datIdx 	数据开始的下标
	 * @param datLen	数据的长度
	 * @return			数据内容
	 * @throws IOException 
	 */
	private byte[] readDataFile(String file, int datIdx, int datLen) throws IOException
	{
		FileInputStream fileStream = new FileInputStream(file);
		FileChannel channel = fileStream.getChannel();
		// Maps only the tile's region and copies it into a new array, so the returned bytes do not
		// depend on the mapping.
		MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, datIdx, datLen);
		
		channel.close();
		fileStream.close();
		
		byte[] data = new byte[datLen];
		buffer.get(data);
	
		return data;
	}
	
	/**
	 * 	根据相关参数删除本地的缓存数据
	 * @param head		文件头校验值
	 * @param path		缓存路径
	 * @param argL		缓存层级
	 * @param argC		缓存列号		
	 * @param argR		缓存行号
	 * @param argS		缩放因子
	 * @return			true表示删除成功
	 * @throws IOException 
	 */
	public boolean deleteCompactData(int head, String path, int argL, int argC, int argR, int argS) throws IOException
	{
	    if (!DeviceManager.storageUsable()) return false;
		int flag = Math.abs(argC + argR) % argS;
		int col = (int)Math.floor((double)(argC - flag + argR) / argS);
		int row = argR;
		
		int startC = (int)Math.floor(col/(double)FILE_INDEX_COUNT);
		int startR = (int)Math.floor(row/(double)FILE_INDEX_COUNT);
		int indexC = col - (startC * FILE_INDEX_COUNT); //文件内部列号
		int indexR = row - (startR * FILE_INDEX_COUNT); //文件内部行号

		String idxName = ("C" + startC + "R" + startR + ".OIx" + flag).replace("-", "M");
		String fileStr = _Path + path + "/" + argL + "/" + idxName;	
		
		MappedByteBuffer buffer;
		if(!_MappedBuffer.containsKey(fileStr))
		{
			File file = new File(fileStr);
			// No index file means there is nothing to delete, so false is returned without
			// creating one.
			if (!file.exists()) return false;	
		
			synchronized(_LockObj)
			{
				if(_MappedBuffer.containsKey(fileStr))
				{
					buffer = _MappedBuffer.get(fileStr);
				}
				else
				{
					//读取整个缓存文件的内容
					RandomAccessFile raFile = new RandomAccessFile(file, "rw");
					FileChannel channel = raFile.getChannel();
					long size = COMPACT_FILE_HEAD_LEN + (FILE_INDEX_COUNT * FILE_INDEX_COUNT * FILE_INDEX_DATA_LEN);
					buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0L, size);
					channel.close();
					raFile.close();
			
					_MappedBuffer.put(fileStr, buffer);
				}
			}
		}
		else 
		{
			buffer = _MappedBuffer.get(fileStr);
		}
	
		int hd = buffer.getInt(0 ); //读取文件头
		// Deletion requires the index file's header to equal head; otherwise nothing changes and
		// false is returned.
		if (head != hd) return false;
	
		int index = COMPACT_FILE_HEAD_LEN + ((indexR * FILE_INDEX_COUNT + indexC) * FILE_INDEX_DATA_LEN);
		// One putLong zeroes both ints of the slot, the offset and the length, so readCompactData
		// then returns null; the tile's bytes stay in the data file.
		buffer.putLong(index, 0L);
		buffer.force(); // 强制输出更改到磁盘
	
		return true;
	}
	
	/**
	 * 	清除缓冲区中的数据
	 */
	public void clear()
	{
		// Only the cached mappings are dropped; the files stay on disk and the next compact call
		// maps the index file again.
		_MappedBuffer.clear();
	}

}
