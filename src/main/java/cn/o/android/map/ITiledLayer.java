package cn.o.android.map;

interface ITiledLayer {
	/**
	 * 是否不需要该切片
	 * @param oLevel
	 * @param oCol
	 * @param oRow
	 * @return
	 */
	public boolean tileIsInvalid(int oLevel, int oCol, int oRow);

	/**
	 * 是否在屏幕上
	 * @return
	 */
	public boolean isInScreen(int oLevel, int oCol, int oRow);
	
	/**
	 * Tells whether the tile lies inside the layer's full extent.
	 */
	public boolean isInFullExtent(int level, int col, int row);

	/**
	 * Builds the download URL for the tile at this level, column and row.
	 */
	public String getTileUrl(int oLv, int oCol, int oRow);

	public int[] toPixelsLvClRw(int oLv, int oCol, int oRow);

	public void stopRequestTile();

	public void startRequestTile();
}
