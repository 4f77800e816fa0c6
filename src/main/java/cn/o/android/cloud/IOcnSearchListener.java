/*
 * Callback for a finished search; Serializable so it can travel inside a Bundle.
 */
package cn.o.android.cloud;

import java.io.Serializable;

public interface IOcnSearchListener extends Serializable
{
	public void handleResponse(ServerResponse response);
}
