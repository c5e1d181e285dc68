/*
 * Intent subclass that carries a service request: an id, the ServiceDelegate to call back, cache
 * and return flags, an operation type and any extras bundle. The delegate and the flags live in
 * fields, not in the extras.
 */
package com.lorsavia.android.BrightSparksApp.service;

import android.content.Intent;
import android.os.Bundle;

public class LorsaviaServiceIntent extends Intent {
  /**
   * operationType defaults to 0, so an intent counts as JSON unless the delegate-first constructor
   * or setOperationType sets it.
   */
  public final static int    OPERATION_TYPE_JSON            = 0;
  public final static int    OPERATION_TYPE_IMAGE           = 1;

  private ServiceDelegate       delegate;
  private int                serviceId;
  /**
   * All three flags default to true; only the six-argument constructor or the setters change them.
   */
  private boolean            cacheData                      = true;
  private boolean            readFromCache                  = true;
  private boolean            returnData                     = true;
  private int                operationType;



  public static final String LORSAVIA_EXTRA_URL            = "lorsavia:url";

  public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate) {
    this.serviceId = serviceId;
    this.delegate = delegate;
  }


  public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, Bundle data) {
    this.serviceId = serviceId;
    this.delegate = delegate;
    this.putExtras(data);
  }

  /**
   * Argument order differs from the other constructors: the delegate comes first, and actionId is
   * stored as the service id.
   */
  public LorsaviaServiceIntent(ServiceDelegate delegate, int actionId, int operationType) {
    this.delegate = delegate;
    serviceId = actionId;
    this.operationType = operationType;
  }

  /**
   * Chains to the bundle constructor first, then overrides the default flags.
   */
  public LorsaviaServiceIntent(int serviceId, ServiceDelegate delegate, boolean cacheData, boolean readFromCache, boolean returnData, Bundle data) {
    this(serviceId, delegate, data);
    this.cacheData = cacheData;
    this.readFromCache = readFromCache;
    this.returnData = returnData;
  }

  /**
   * Merges the bundle into the existing extras; keys already present take the new values.
   */
  public void addData(Bundle data) {
    this.putExtras(data);
  }

  public ServiceDelegate getDelegate() {
    return delegate;
  }

  public void setDelegate(ServiceDelegate delegate) {
    this.delegate = delegate;
  }

  public boolean isCacheData() {
    return cacheData;
  }

  public void setCacheData(boolean cacheData) {
    this.cacheData = cacheData;
  }

  public boolean isReadFromCache() {
    return readFromCache;
  }

  public void setReadFromCache(boolean readFromCache) {
    this.readFromCache = readFromCache;
  }

  public boolean isReturnData() {
    return returnData;
  }

  public void setReturnData(boolean returnData) {
    this.returnData = returnData;
  }

  public int getServiceId() {
    return serviceId;
  }

  public void setServiceId(int serviceId) {
    this.serviceId = serviceId;
  }

  public void setOperationType( int operationType ) {
    this.operationType = operationType;
  }

  public int getOperationType() {
    return operationType;
  }

}
