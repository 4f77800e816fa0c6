/*
 * Request type ids, used as Message.what and returned as ServerResponse reqId.
 */
package cn.o.android.cloud.constant;

public class OcnSearchType
{
	public final static int REQ_OCNXY = 17;

	public final static int REQ_OCNXY_FROMBAIDUXY = 18;
    
}
