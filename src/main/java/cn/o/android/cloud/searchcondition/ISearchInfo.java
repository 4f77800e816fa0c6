/*
 * Search parameters, Serializable so OcnSearchManager can pass them in a Message Bundle.
 */
package cn.o.android.cloud.searchcondition;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;

public interface ISearchInfo extends Serializable {

    static final long serialVersionUID = 1L;

    public List<NameValuePair> getPostData();
}
