/*
 * Holds the outcome of one request: a success flag, the request type id, an error code, the raw
 * response text and the caller's search info as user data. Every constructor except the
 * no-argument one delegates to the five-argument one, passing errorMsgId 0 and null text or user
 * data for arguments it omits. Only the no-argument constructor keeps the field defaults.
 */
package cn.o.android.cloud;

public class ServerResponse {
    private boolean success = false;
    private int reqId = -1;
    /**
     * Integer.MAX_VALUE survives only through the no-argument constructor. handleRequest sets 0 or
     * 22.
     */
    private int errorMsgId = Integer.MAX_VALUE;
    /**
     * Becomes null through any constructor taking no responseStr, despite this default.
     */
    private String responseStr = "";
    private Object _UserData;

    public Object getUserData() {
        return _UserData;
    }

    public ServerResponse() {}

    public ServerResponse(boolean success, int reqId) {
        this(success, reqId, 0, null, null);
    }

    public ServerResponse(boolean success, int reqId, Object obj) {
        this(success, reqId, 0, null, obj);
    }

    public ServerResponse(boolean success, int reqId, String responseStr) {
        this(success, reqId, 0, responseStr, null);
    }

    public ServerResponse(boolean success, int reqId, String responseStr, Object obj) {
        this(success, reqId, 0, responseStr, obj);
    }

    public ServerResponse(boolean success, int reqId, int errorMsgId) {
        this(success, reqId, errorMsgId, null, null);
    }

    public ServerResponse(boolean success, int reqId, int errorMsgId, Object obj) {
        this(success, reqId, errorMsgId, null, obj);
    }

    public ServerResponse(boolean success, int reqId, int errorMsgId, String responseStr) {
        this(success, reqId, errorMsgId, responseStr, null);
    }

    public ServerResponse(boolean success, int reqId, int errorMsgId, String responseStr, Object obj) {
        this.success = success;
        this.reqId = reqId;
        this.errorMsgId = errorMsgId;
        this.responseStr = responseStr;
        this._UserData = obj;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getReqId() {
        return reqId;
    }

    public void setReqId(int reqId) {
        this.reqId = reqId;
    }

    public int getErrorMsgId() {
        return errorMsgId;
    }

    public void setErrorMsgId(int errorMsgId) {
        this.errorMsgId = errorMsgId;
    }

    public String getResponseStr() {
        return responseStr;
    }

    public void setResponseStr(String responseStr) {
        this.responseStr = responseStr;
    }
}
