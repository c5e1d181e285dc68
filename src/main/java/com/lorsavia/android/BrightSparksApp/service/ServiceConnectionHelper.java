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
  boolean          unbindRequested = false;
  Activity         activity;

  ServiceDelegate  delegate;


  /**
   * The delegate is set only if the activity implements ServiceDelegate; otherwise the connection
   * callbacks tell no delegate.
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
                                          // unbound before the connection arrived: let it go
                                          if (unbindRequested) {
                                            activity.getApplicationContext().unbindService(this);
                                            return;
                                          }

                                          lorsaviaService = ((LorsaviaService.LorsaviaServiceBinder) service).getService();


                                          if (lorsaviaService != null) {
                                            serviceIsBound = true;
                                          }

                                          if (activity instanceof LorsaviaActivity) {
                                            ((LorsaviaActivity) activity).setLorsaviaService(lorsaviaService);
                                          }

                                          if (delegate != null) {
                                            delegate.serviceConnected();
                                          }
                                        }


                                        // Called when the service process dies; serviceIsBound
                                        // stays true, so a later doUnbindService still unbinds.
                                        public void onServiceDisconnected( ComponentName className ) {
                                          lorsaviaService = null;

                                          if (activity instanceof LorsaviaActivity) {
                                            ((LorsaviaActivity) activity).setLorsaviaService(null);
                                          }

                                          if (delegate != null) {
                                            delegate.serviceDisconnected();
                                          }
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
   * A connection that has not completed yet is not unbound here, which would throw; it is unbound
   * as soon as it arrives.
   */
  public void doUnbindService() {
    if (serviceIsBound) {
      activity.getApplicationContext().unbindService(serviceConnection);
      serviceIsBound = false;
    } else {
      unbindRequested = true;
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
