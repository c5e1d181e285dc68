package com.lorsavia.android.BrightSparksApp.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.BrightSparksApp.activities.LorsaviaActivity;

/**
 * Binds an Activity to LorsaviaService through the application context and relays connect and
 * disconnect events to a ServiceDelegate.
 */
public class ServiceConnectionHelper {
  LorsaviaService lorsaviaService;

  boolean          serviceIsBound = false;
  Activity         activity;

  ServiceDelegate  delegate;


  /**
   * The delegate is set only if the activity implements ServiceDelegate; otherwise the connection
   * callbacks throw on a null delegate.
   */
  public ServiceConnectionHelper( Activity activity ) {
    this.activity = activity;
    if (activity instanceof ServiceDelegate) {
      this.delegate = (ServiceDelegate) activity;
    }
  }

  public ServiceConnectionHelper( Activity activity, ServiceDelegate delegate ) {
    this.activity = activity;
    this.delegate = delegate;
  }


  ServiceConnection serviceConnection = new ServiceConnection() {


                                        // Runs after the bind completes; it pushes the service
                                        // into a LorsaviaActivity before notifying the delegate,
                                        // so the delegate can already use it.
                                        public void onServiceConnected( ComponentName className, IBinder service ) {

                                          lorsaviaService = ((LorsaviaService.LorsaviaServiceBinder) service).getService();


                                          if (lorsaviaService != null) {
                                            serviceIsBound = true;
                                          }

                                          if (activity instanceof LorsaviaActivity) {
                                            ((LorsaviaActivity) activity).setLorsaviaService(lorsaviaService);
                                          }

                                          delegate.serviceConnected();
                                        }


                                        // Called when the service process dies; serviceIsBound
                                        // stays true, so a later doUnbindService still unbinds.
                                        public void onServiceDisconnected( ComponentName className ) {
                                          lorsaviaService = null;

                                          if (activity instanceof LorsaviaActivity) {
                                            ((LorsaviaActivity) activity).setLorsaviaService(null);
                                          }

                                          delegate.serviceDisconnected();
                                        }
                                      };

  /**
   * The bind call is made on a new thread; the connection callbacks still arrive asynchronously on
   * the main thread.
   */
  public void doBindService() {
    new Thread() {
      public void run() {
        // Binding to the application context keeps the binding independent of this activity's own
        // context; BIND_AUTO_CREATE starts the service if needed.
        activity.getApplicationContext().bindService(new Intent(activity, LorsaviaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }.start();
  }


  /**
   * Guarded so it does not unbind a connection that never completed, which would throw.
   */
  public void doUnbindService() {
    if (serviceIsBound) {
      activity.getApplicationContext().unbindService(serviceConnection);
      serviceIsBound = false;
    }
  }


  public boolean isServiceIsBound() {
    return serviceIsBound;
  }




  public void setServiceIsBound( boolean serviceIsBound ) {
    this.serviceIsBound = serviceIsBound;
  }



  public LorsaviaService getLorsaviaService() {
    return lorsaviaService;
  }


  public void setLorsaviaService( LorsaviaService lorsaviaService ) {
    this.lorsaviaService = lorsaviaService;
  }

}
