/*
 * Multipart form-data request entity that only forwards its parts and parameters to the
 * superclass, adding no behaviour of its own.
 */
package util;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/* multipart/form-data post */
public class MonitoredRequestEntity extends MultipartRequestEntity {
    //
    // Constructors
    //

    /**
     * Constructs a new <tt>MonitoredRequestEntity</tt>.
     */
    public MonitoredRequestEntity(Part[] parts, HttpMethodParams params) {
        super(parts, params);
    }
}
