/*
 * Bound service that runs network operations on one shared, thread-safe HTTP client and caps how
 * many run at once. JSON operations and all others form two separate pipelines, each with an
 * active list, a pending FIFO list, its own lock and a cap of two, so up to four can run together.
 * Adding starts an operation at once if its pipeline has room and parks it otherwise;
 * operationEnded frees the slot and starts the next pending one. Operations are tagged with the
 * requester's toString so cancelRequests can stop one caller's work. onCreate must run first,
 * because it creates the lists.
 */
package com.lorsavia.android.BrightSparksApp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorsavia.android.BrightSparksApp.service.operations.ImageServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.JSONServiceOperation;
import com.lorsavia.android.BrightSparksApp.service.operations.ServiceOperation;

import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LorsaviaService extends Service {
  private static final String    TAG                            = "LorsaviaService";
  private static final int       MAX_CONCURRENT_OPERATIONS      = 2;
  private static final int       MAX_CONCURRENT_JSON_OPERATIONS = 2;

  /**
   * Clients bound in the same process use this binder's getService to reach the instance directly.
   */
  private final IBinder          binder                         = new LorsaviaServiceBinder();
  /**
   * Static, so every operation of every instance shares one client; it is built when the class
   * loads and swapped by refreshHttpClient.
   */
  private static DefaultHttpClient   httpClient                     = getThreadSafeHttpClient();
  private LinkedList<ServiceOperation> pendingOperations;
  private LinkedList<ServiceOperation> activeOperations;
  private LinkedList<JSONServiceOperation> activeJsonOperations;
  private LinkedList<JSONServiceOperation> pendingJsonOperations;

  /**
   * operationLock guards the two non-JSON lists and jsonOperationLock guards the two JSON lists;
   * only cancelRequests takes both, one after the other.
   */
  private final Object           operationLock                  = new Object();
  private final Object           jsonOperationLock              = new Object();

  public class LorsaviaServiceBinder extends Binder {
    public LorsaviaService getService() {
      return LorsaviaService.this;
    }
  }

  /**
   * Builds a client whose ThreadSafeClientConnManager lets parallel operations share it. Reads
   * time out after 60000 ms and connects after 3000 ms, and pooled connections are checked for
   * staleness before reuse.
   */
  public static DefaultHttpClient getThreadSafeHttpClient() {
    HttpParams params = new BasicHttpParams();

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    HttpConnectionParams.setSoTimeout(params, 60000);
    HttpConnectionParams.setConnectionTimeout(params, 3000);
    HttpConnectionParams.setStaleCheckingEnabled(params, true);
    // Explicit socket buffer size for one specific HTC device
    if (android.os.Build.MODEL.equalsIgnoreCase("ARD6400L") && android.os.Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
      HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);
    }

    ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
    return new DefaultHttpClient(manager, params);
  }


  /**
   * Operations already started keep the client they were given in runOperation or
   * runJsonOperation; only operations started afterwards get the new one.
   */
  public static void refreshHttpClient() {
    httpClient = getThreadSafeHttpClient();
  }
  @Override
  public void onCreate() {
    super.onCreate();
    activeOperations = new LinkedList<ServiceOperation>();
    activeJsonOperations = new LinkedList<JSONServiceOperation>();
    pendingJsonOperations = new LinkedList<JSONServiceOperation>();
    pendingOperations = new LinkedList<ServiceOperation>();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public IBinder onBind( Intent intent ) {
    return binder;
  }

  @Override
  public void onStart( Intent intent, int startId ) {
    super.onStart(intent, startId);

  }

  /**
   * Example: with two non-JSON operations active, a third is appended to pending and starts only
   * when operationEnded reports that one of the two finished. The requester check is an assert, so
   * it is skipped when assertions are off, and a null requester then throws at toString.
   */
  public void addOperationToQueue( ServiceOperation operation, Object requester ) {
    assert requester != null : "Service requester should not be null";
    if (operation instanceof JSONServiceOperation) {
      addJsonOperationToQueue((JSONServiceOperation) operation, requester);
    } else {
      operation.setRequester(requester.toString());
      synchronized (operationLock) {
        if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {
          runOperation(operation);
        } else {
          pendingOperations.add(operation);
        }

      }
    }

  }

  /**
   * Same as addOperationToQueue, except that a parked operation goes to the head of pending and is
   * the next one started when a slot frees; pending [A, B] becomes [new, A, B].
   */
  public void addOperationToFrontOfQueue( ServiceOperation operation, Object requester ) {
    assert requester != null : "Service requester should not be null";
    if (operation instanceof JSONServiceOperation) {
      addJsonOperationToFrontOfQueue((JSONServiceOperation) operation, requester);
    } else {
      operation.setRequester(requester.toString());
      synchronized (operationLock) {
        if (activeOperations.size() < MAX_CONCURRENT_OPERATIONS) {
          runOperation(operation);
        } else {
          if (pendingOperations.size() > 0) {
            pendingOperations.add(0, operation);
          } else {
            pendingOperations.add(operation);
          }
        }

      }

    }
  }

  /**
   * Tags the operation and runs or appends it under jsonOperationLock, with the same cap of two as
   * the other pipeline but counted separately.
   */
  public void addJsonOperationToQueue( JSONServiceOperation operation, Object requester ) {
    assert requester != null : "Service requester should not be null";
    operation.setRequester(requester.toString());
    synchronized (jsonOperationLock) {
      if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) {

        runJsonOperation(operation);
      } else {
        pendingJsonOperations.add(operation);
      }

    }
  }

  /**
   * JSON counterpart of addOperationToFrontOfQueue, working under jsonOperationLock.
   */
  public void addJsonOperationToFrontOfQueue( JSONServiceOperation operation, Object requester ) {
    assert requester != null : "Service requester should not be null";
    operation.setRequester(requester.toString());
    synchronized (jsonOperationLock) {
      if (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS) {

        runJsonOperation(operation);
      } else {
        if (pendingJsonOperations.size() > 0) {
          pendingJsonOperations.add(0, operation);
        } else {
          pendingJsonOperations.add(operation);
        }
      }

    }


  }

  /**
   * Callers hold operationLock. The operation is listed as active before it starts, so an
   * operation that ends at once is still found when operationEnded removes it.
   */
  private void runOperation( ServiceOperation operation ) {
    activeOperations.add(operation);
    operation.setHttpClient(httpClient);
    operation.startOperation();
  }

  private void runJsonOperation( JSONServiceOperation operation ) {
    // Takes jsonOperationLock itself; Java monitors are reentrant, so this does not block when
    // callers already hold it.
    synchronized (jsonOperationLock) {
      activeJsonOperations.add(operation);
      operation.setHttpClient(httpClient);
      operation.startOperation();
    }
  }

  /**
   * Operations must report completion here, or their slot is never freed and pending work never
   * starts; each call starts at most one pending operation.
   */
  public void operationEnded( ServiceOperation operation ) {
    if (operation instanceof JSONServiceOperation) {
      jsonOperationEnded((JSONServiceOperation) operation);
    } else {
      synchronized (operationLock) {
        activeOperations.remove(operation);
        startNextPendingOperation();
      }
    }

  }

  public void jsonOperationEnded( JSONServiceOperation operation ) {
    synchronized (jsonOperationLock) {
      activeJsonOperations.remove(operation);
      startNextPendingJsonOperation();
    }
  }

  private void startNextPendingOperation() {
    if ((pendingOperations.size() > 0) && (activeOperations.size() < MAX_CONCURRENT_OPERATIONS)) {
      runOperation(pendingOperations.removeFirst());
    }

  }

  private void startNextPendingJsonOperation() {
    if ((pendingJsonOperations.size() > 0) && (activeJsonOperations.size() < MAX_CONCURRENT_JSON_OPERATIONS)) {
      runJsonOperation(pendingJsonOperations.removeFirst());
    }

  }


  /**
   * Pending operations are dropped only if stopOperation returns true. Active ones are asked to
   * stop but stay in the active list until operationEnded removes them. Matching compares strings,
   * so it finds operations added with a requester whose toString equals this one. Exceptions in
   * either pass are swallowed.
   */
  public void cancelRequests( Object requester ) {
    String requesterString = requester.toString();
    synchronized (operationLock) {
      try {
        LinkedList<ServiceOperation> operationsToRemove = new LinkedList<ServiceOperation>();

        Object operationRequester;

        for (ServiceOperation operation : pendingOperations) {
          operationRequester = operation.getRequester();
          if ((operationRequester != null) && operationRequester.equals(requesterString)) {
            if (operation.stopOperation()) {
              operationsToRemove.add(operation);

            }
          }
        }

        // Removal happens after the loop, because removing while iterating would throw
        // ConcurrentModificationException.
        pendingOperations.removeAll(operationsToRemove);

        for (ServiceOperation operation : activeOperations) {
          operationRequester = operation.getRequester();
          if ((operationRequester != null) && operationRequester.equals(requesterString)) {
            operation.stopOperation();

          }
        }

      } catch (Exception e) {
      }


    }

    synchronized (jsonOperationLock) {
      try {
        LinkedList<JSONServiceOperation> operationsToRemove = new LinkedList<JSONServiceOperation>();

        Object operationRequester;

        for (JSONServiceOperation operation : pendingJsonOperations) {
          operationRequester = operation.getRequester();
          if ((operationRequester != null) && operationRequester.equals(requesterString)) {
            if (operation.stopOperation()) {
              operationsToRemove.add(operation);

            }
          }
        }

        pendingJsonOperations.removeAll(operationsToRemove);

        for (JSONServiceOperation operation : activeJsonOperations) {
          operationRequester = operation.getRequester();
          if ((operationRequester != null) && operationRequester.equals(requesterString)) {
            operation.stopOperation();

          }
        }

      } catch (Exception e) {
      }

    }

  }


  /**
   * Touches only the non-JSON pipeline, and only ImageServiceOperations for this exact URL whose
   * returnData is set; pending and active entries follow the same rule as in cancelRequests.
   */
  public void cancelImageRequests( String url ) {

    synchronized (operationLock) {
      try {
        LinkedList<ServiceOperation> operationsToRemove = new LinkedList<ServiceOperation>();

        for (ServiceOperation operation : pendingOperations) {
          if ((operation instanceof ImageServiceOperation) && operation.getUrl().equals(url)) {
            if (((ImageServiceOperation) operation).isReturnData()) {

              if (operation.stopOperation()) {
                operationsToRemove.add(operation);
              }

            }
          }
        }

        pendingOperations.removeAll(operationsToRemove);

        for (ServiceOperation operation : activeOperations) {
          if ((operation instanceof ImageServiceOperation) && operation.getUrl().equals(url)) {
            if (((ImageServiceOperation) operation).isReturnData()) {
              operation.stopOperation();
            }

          }
        }

      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }


  /**
   * Returns whichever client is current, so the result changes after refreshHttpClient.
   */
  public static HttpClient getHttpClient() {
    return httpClient;
  }


}
