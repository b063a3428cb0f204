/*
 * Runs a lazily created singleton that ties the application context to an event bus, a list of
 * Manager listeners and a background monitor. start() asks API to start; its completion starts the
 * Android service, starts each manager, sets STATUS_RUNNING and posts StartedEvent. stop() waits
 * out any pending start, then queues manager teardown on the shared executor and blocks until it
 * finishes. Status is one int: lifecycle bits are kept in a field, while device-availability bits
 * are recomputed from Device on every read or write. Broadcast receivers and the nested service
 * feed intents and lifecycle callbacks back into this instance.
 */
package com.briveto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class Swirl
{
    /**
     * Classes created through their no-argument constructors by loadListeners when
     * getInstance(Context) builds the singleton.
     */
    private static final Class[] DEFAULT_LISTENERS = new Class[] { 
    	RegionManager.class, BeaconManager.class, WifiManager.class, VisitManager.class, BeaconScanner.class 
    };

    /**
     * Low three bits (mask 0x07) are lifecycle state; bits 0x08 to 0x40 (mask 0x78) are device
     * availability. For example, running with location and network available reads 0x01 | 0x08 |
     * 0x20 = 0x29.
     */
    public static final int STATUS_NONE          = 0x00;
    public static final int STATUS_SWIRL_MASK    = 0x07;
    public static final int STATUS_RUNNING       = 0x01;
    public static final int STATUS_PENDING       = 0x02;
    public static final int STATUS_ERROR         = 0x04;
    public static final int STATUS_DEVICE_MASK   = 0x78;
    public static final int STATUS_LOCATION      = 0x08;
    public static final int STATUS_BLUETOOTH     = 0x10;
    public static final int STATUS_NETWORK       = 0x20;
    public static final int STATUS_NOTIFICATIONS = 0x40;

    /**
     * Created at most once, under the class lock in getInstance(Context, Class[]); null until
     * then.
     */
    private static Swirl INSTANCE = null;

    /**
     * Code from the last API start completion, where zero means success; reported in an ErrorEvent
     * only while STATUS_ERROR is set, and reset to 0 at the end of stop's teardown.
     */
    private int error = 0;
    /**
     * Written by completions on executor threads and polled by waitStatusPending on the caller's
     * thread.
     */
    private volatile int status = 0;
    private Context context = null;
    /**
     * Copy-on-write, so the loops in the start and stop completions walk a snapshot while
     * addListener or removeListener change the list.
     */
    private CopyOnWriteArrayList< Manager > managers;
    private EventBus events;
    private ScheduledExecutorService executor;

    private Swirl(Context c, Class[] listeners)
    {
        // The application context is kept rather than the caller's, which may be an Activity.
        context = c.getApplicationContext();
        managers = new CopyOnWriteArrayList< Manager >();
        events = new EventBus();
        
        Device.init(context);

        // The cast needs the API response executor to be a ScheduledExecutorService, since
        // Manager.init takes that type.
        executor = (ScheduledExecutorService)API.getInstance(context).getResponseExecutor();

	    // Registers this object so its onLocationChange subscriber runs on the executor.
	    events.addListener(this, executor);
        
        // Must follow the executor assignment, because each listener is added with that executor
        // and managers are initialised with it.
        loadListeners(listeners);

        // Passes 1 when built from an Activity and 0 otherwise; the background timeout defaults to
        // three minutes unless the setting overrides it.
        BackgroundMonitor.init(
        	c, c instanceof Activity ? 1 : 0, 
        	Settings.getLong("background_timeout", Util.MINUTES(3)),
	        new BackgroundMonitor.LifecycleCallbacks() 
	        {
				@Override
				public void onBackground() 
		        {
		            Log.d(this, "onBackground: %d secs remain", BackgroundMonitor.backgroundTimeRemaining() / 1000);
					// Background mode is stored before BackgroundEvent is posted, so subscribers
					// see the new setting.
					setBackgroundMode(true);
					events.post(new BackgroundEvent());
				}
				
				@Override
				public void onForeground() 
		        {
		            setBackgroundMode(false);
		            events.post(new ForegroundEvent());
		            Log.d(this, "onForeground: %d secs remain", BackgroundMonitor.backgroundTimeRemaining() / 1000);
				}

				@Override
				public void onBackgroundTimeExpired() 
				{
		            Log.d(this, "onBackgroundTimeExpired: %d secs", BackgroundMonitor.backgroundTimeRemaining() / 1000);
					// Only the Android service is stopped; status bits and managers are not
					// touched here.
					Service.stop(context);
				}
			}
        );

        Log.i(this, String.format("Device: %s; %s; %s; %s", Device.getManufacturer(), Device.getModel(), Device.getVersion(), Device.getVendorIdentifier()));
    }
    
    /**
     * A class that cannot be created, or whose constructor throws, is logged and skipped, so the
     * remaining classes still load.
     */
    private synchronized void loadListeners(Class[] listeners)
    {
        for (Class c : listeners)
        {
            try
            {
                addListener(c.newInstance(), executor);
            }
            catch (Throwable e)
            {
                Log.w(this, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Returns null if no context-taking overload has created the instance yet.
     */
    public synchronized static Swirl getInstance()
    {
        return INSTANCE;
    }

    public synchronized static Swirl getInstance(Context c)
    {
        return getInstance(c, DEFAULT_LISTENERS);
    }
    
    /**
     * Below Lollipop this returns null and creates nothing; once the instance exists, later calls
     * return it and ignore both c and listeners.
     */
    public synchronized static Swirl getInstance(Context c, Class[] listeners)
    {
        if (!checkApiVersions())
        {
            return null;
        }
        else
        {
    	    return INSTANCE != null ? INSTANCE : (INSTANCE = new Swirl(c, listeners));
        }
    }

    /**
     * Null options leave settings unchanged; returns this for chaining.
     */
    public Swirl setOptions(Bundle options)
    {
        if (options != null)
        {
            Settings.putAll(options);
        }
        
        return this;
    }

    public Swirl setBackgroundMode(boolean background)
    {
        Settings.setBackgroundMode(background);
        return this;
    }

    /**
     * Managers go on the shared executor so they get initialised; any other object is registered
     * with a null executor.
     */
    public synchronized Swirl addListener(final Object listener)
    {
    	if (listener instanceof Manager)
    	{
    	    addListener(listener, executor);
    	}
    	else
    	{
    	    addListener(listener, null);
    	    Log.d(this, "added " + listener + " on main thread");
    	}

        return this;
    }

    /**
     * A Manager is initialised and recorded only when the executor is a ScheduledExecutorService
     * and it is not already in managers. A duplicate is still handed to events.addListener. If
     * Swirl is already running, the new manager's start is queued on the executor so it catches
     * up.
     */
    public synchronized Swirl addListener(final Object listener, Executor executor)
    {
        if (listener != null)
    	{
            events.addListener(listener, executor);
            
            if (listener instanceof Manager && executor instanceof ScheduledExecutorService && !managers.contains(listener))
            {
                ((Manager)listener).init(context, events, (ScheduledExecutorService)executor);
                
                managers.add((Manager)listener);
                
                if (checkStatus(STATUS_RUNNING))
		        {
                    executor.execute(
                    	new Completion()
		                { 
                            @Override
                            public void completion() 
                            { 
                                ((Manager)listener).start();
                            }
                        }
		            );
		        }
            }
    	}
        else
        {
            Log.w(this, "ignoring null listener");
        }
    	
    	return this;
    }

    /**
     * Removing a manager drops it from the list without calling its stop.
     */
    public synchronized Swirl removeListener(Object listener)
    {
        if (listener != null)
        {
            events.removeListener(listener);
            
            if (listener instanceof Manager)
            {
        	    managers.remove(listener);
            }
        }
        
        return this;
    }

    public synchronized Object findListener(Class cls)
    {
        return events.findListener(cls);
    }
    
    public android.location.Location getLocation()
    {
        return Device.getLocation();
    }

    public int getError()
    {
        return error;
    }
    
    /**
     * Lifecycle bits come from the field and device bits are read live. For example, field 0x29
     * with bluetooth now on and notifications blocked gives 0x01, plus 0x08, plus 0x10, plus 0x20,
     * which is 0x39.
     */
    public int getStatus()
    {
    	// a copy without the status values that need to be rechecked by the device; only setStatus
    	// writes the field
    	int status = this.status & ~(STATUS_LOCATION | STATUS_BLUETOOTH | STATUS_NOTIFICATIONS | STATUS_NETWORK);

        if (Device.getLocationStatus() == Device.STATUS_AVAILABLE)
        {
            status |= STATUS_LOCATION;
        }
        
        if (Device.getBluetoothStatus() == Device.STATUS_AVAILABLE)
        {
            status |= STATUS_BLUETOOTH;
        }
        
        if (!Util.getNotificationsBlocked(context))
        {
            status |= STATUS_NOTIFICATIONS;
        }
        
        if (Device.getNetworkStatus() == Device.STATUS_AVAILABLE)
        {
            status |= STATUS_NETWORK;
        }
        
        return status;
    }
    
    /**
     * Clears the device bits and the clear bits, then ORs in set, so a bit named in both ends up
     * set. From 0x02 with set RUNNING and clear PENDING: 0x02 & ~(0x78 | 0x02) = 0, then | 0x01
     * gives 0x01, and live device bits are added.
     */
    private void setStatus(int set, int clear)
    {
    	int oldStatus = status;
    	int newStatus = (oldStatus & ~(STATUS_DEVICE_MASK | clear)) | set;
    	
        if (Device.getLocationStatus() == Device.STATUS_AVAILABLE)
        {
            newStatus |= STATUS_LOCATION;
        }
        
        if (Device.getBluetoothStatus() == Device.STATUS_AVAILABLE)
        {
            newStatus |= STATUS_BLUETOOTH;
        }
        
        if (!Util.getNotificationsBlocked(context))
        {
            newStatus |= STATUS_NOTIFICATIONS;
        }
        
        if (Device.getNetworkStatus() == Device.STATUS_AVAILABLE)
        {
            newStatus |= STATUS_NETWORK;
        }

        Log.d(this, "status=0x%X -> updated=0x%X", oldStatus, newStatus);
        
        // A change in device bits alone also posts StatusChangedEvent.
        if (newStatus != status)
    	{
    	    status = newStatus;

            events.post(new StatusChangedEvent(status));
            
            // ErrorEvent follows StatusChangedEvent, and only when the new status has the error
            // bit and the stored code is nonzero.
            if ((status & STATUS_ERROR) != 0 && error != 0)
        	{
            	Log.d(this, "error %d reported", error);
                events.post(new ErrorEvent(error));
        	}
    	}
    }
    
    /**
     * True when any bit of val is set in the live status.
     */
    private boolean checkStatus(int val)
    {
        return (getStatus() & val) != 0;
    }

    /**
     * Blocks the caller, polling with Util.trySleep(10) between checks, for as long as PENDING
     * stays set.
     */
    private void waitStatusPending()
    {
        while (checkStatus(STATUS_PENDING))
        {
            Util.trySleep(10);
        }
    }
    
    // accessors
    
    public String getUserKey()
    {
        return API.getInstance().getUserKey();
    }
    
    public JSONObject getUserInfo()
    {
        return API.getInstance().getUserInfo();
    }

    public void setUserInfo(JSONObject userInfo)
    {
        API.getInstance().setUserInfo(userInfo);
    }

    public String getVersion()
    {
        return "3.5";
    }

    // lifecycle
    
    public Swirl start(Bundle options)
    {
        // A call while running or already starting does nothing; otherwise PENDING is set and any
        // earlier ERROR is cleared.
        if ((getStatus() & (STATUS_RUNNING | STATUS_PENDING)) == 0)
        {
            setStatus(STATUS_PENDING, STATUS_ERROR);
            
            API.getInstance().start(
        		options,
        		new API.Completion() 
        		{
    				@Override
    				public void completion(int error) 
    				{
                        // The code is stored before branching, so a later ErrorEvent can report
                        // it.
                        if ((Swirl.this.error = error) == 0)
                        {
                            // Order: start the service, start every manager, then switch PENDING
                            // to RUNNING and post StartedEvent.
                            Swirl.Service.start(context);

                            for (Manager m : managers)
                            {
                                m.start();                      
                            }
    
                            setStatus(STATUS_RUNNING, STATUS_PENDING);
                            events.post(new StartedEvent());
                        }
                        else
                        {
                            setStatus(STATUS_ERROR, STATUS_PENDING);
                        }
                        
                        // Runs after both success and failure.
                        events.resume();
    				}
        		}
    		);
        }

        return this;
    }

    /**
     * When use_location is true (the default), requests location updates delivered to the
     * LocationChanged receiver with Util.SECONDS(30) and 30, then posts PermissionsChangedEvent.
     */
    public void permissionsChanged() 
    {
        if (Settings.getBoolean("use_location", true))
        {
            Device.requestLocationUpdates(LocationChanged.class, Util.SECONDS(30), 30);
        }
        
        events.post(new Device.PermissionsChangedEvent());
	}

    /**
     * Waits for a pending start, flushes with true, and tears down only when running; otherwise
     * the flush is the only effect.
     */
    public Swirl stop()
    {
	    waitStatusPending();
	    
	    API.getInstance().flush(true);

	    if (checkStatus(STATUS_RUNNING))
	    {
            // STATUS_NONE is 0, so this sets PENDING and clears nothing.
            setStatus(STATUS_PENDING, STATUS_NONE);
            
            executor.execute(
        		new Completion()
                { 
                    @Override
                    public void completion() 
                    { 
                    	Device.removeLocationUpdates();

                        for (Manager m : managers)
                        {
                            m.stop();                        
                        }
                    	
                        Service.stop(context);
                        // Clearing SWIRL_MASK drops RUNNING, PENDING and ERROR in one update,
                        // which releases the second waitStatusPending below.
                        setStatus(STATUS_NONE, STATUS_SWIRL_MASK);
                        Swirl.this.error = 0;
                    }
                }
    		);

    	    // Blocks until the queued teardown above has cleared PENDING.
    	    waitStatusPending();
	    }
        
        return this;
    }
    
    // log objects and events
    
    public Swirl post(Object e)
    {
        // Null is ignored; the object is wrapped by Device.eventForObject before posting, which is
        // how receivers inject intents.
        if (e != null)
        {
        	events.post(Device.eventForObject(e, e));
        }
        
        return this;
    }
    
    public Swirl logEvent(String type, String content)
    {
        API.getInstance().logEvent(type, content);
        return this;
    }

    /**
     * Logs the message as a "stream_now" event and then flushes with false.
     */
    public Swirl streamMessage(JSONObject message)
    {
	    if (message != null)
	    {
            API.getInstance().logEvent("stream_now", message.toString());
            API.getInstance().flush(false);
	    }
    	
        return this;
    }

    // misc

    public Swirl reset()
    {
        // A running instance is fully stopped before API state is reset.
        if (checkStatus(STATUS_RUNNING))
        {
        	stop();
        }
        
        API.getInstance().reset();
        
        return this;
    }

    /**
     * Lollipop is API level 21.
     */
    public static boolean checkApiVersions()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }    

    // events
    
    public static class StartedEvent { }
    
    public static class StatusChangedEvent
    {
        /**
         * Package-private and read directly by SwirlListener.
         */
        int status;
       
        public StatusChangedEvent(int status)
        {
            this.status = status;
        }
    };
    
    public static class ErrorEvent
    {
        int error;
       
        public ErrorEvent(int error)
        {
            this.error = error;
        }
    };

    public static class BackgroundEvent { }
    public static class ForegroundEvent {}

    // receivers

    public static class Receiver extends BroadcastReceiver
    {
        /**
         * getInstance(context) creates the singleton with default listeners if needed, so a
         * broadcast can bring it up. Any throwable is logged rather than propagated out of
         * onReceive.
         */
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            try
            {
                if (Swirl.getInstance(context) != null)
                {
                    Swirl.getInstance(context).post(intent);
                }
            }
            catch (Throwable t)
            {
                Log.e(this, Log.getStackTraceString(t));
            }
        }
    };

    /**
     * LocationChanged receives the updates requested in permissionsChanged; both subclasses only
     * forward.
     */
    public static class LocationChanged extends Receiver {};
    public static class DeviceChanged extends Receiver {};

    // manager service

    public static class Service extends android.app.Service
    {
        /**
         * Set when the binding connects and cleared when it disconnects.
         */
        public static Service service = null;
        /**
         * Kept so stop can unbind; while it is null, stop does nothing.
         */
        private static ServiceConnection serviceConnection = null;

        /**
         * Both starts and binds, so the service is stopped only after stop() both unbinds and
         * calls stopService. Each call creates a new connection and overwrites the field.
         */
        public static void start(Context context)
        {
            Log.i(Service.class, "Service start");
            
            Intent intent = new Intent(context, Service.class);

            // kick off the Swirl service
            context.startService(intent);
            
            // bind the service
            context.bindService(
        		intent, 
        		serviceConnection = new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder)
                    {
                        // Checks the component name and binder type before casting.
                        if (name != null && name.getClassName().equals(Service.class.getName()))
                        {
                            if (binder != null && binder instanceof Service.Binder)
                            {
                                service = ((Service.Binder)binder).getService();
    
                                Swirl.getInstance().onServiceConnected(service);
                            }
                        }
                    }
    
                    @Override
                    public void onServiceDisconnected(ComponentName name)
                    {
                        if (name != null && name.getClassName().equals(Service.class.getName()))
                        {
                            Swirl.getInstance().onServiceDisconnected();
                            service = null;
                        }
                    }
                }, 
                Context.BIND_AUTO_CREATE
            );
        }
        
        public static void stop(Context context)
        {
            Log.i(Service.class, "Service stop");
            
            if (serviceConnection != null)
            {
                context.unbindService(serviceConnection);
                context.stopService(new Intent(context, Service.class));
                serviceConnection = null;
            }
        }
        
        /**
         * Hands out the owning Service instance to an in-process binding.
         */
        public class Binder extends android.os.Binder
        {
            public Service getService()
            {
                return Service.this;
            }
        }
        
        @Override
        public void onCreate()
        {
            Swirl.getInstance().onCreate();
        }

        @Override
        public void onDestroy()
        {
            Swirl.getInstance().onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            Log.d(this, "onStartCommand: startId=%d, flags=%d, intent=%s", Log.wrap(startId), Log.wrap(flags), Log.wrap(intent));

            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        }

        @Override
        public void onTrimMemory(int level)
        {
            Swirl.getInstance().onTrimMemory(level);
        }

        @Override
        public void onTaskRemoved(Intent intent) 
        {
            Swirl.getInstance().onTaskRemoved(intent);
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            return new Binder();
        }
        
        @Override
        public boolean onUnbind(Intent intent)
        {
            // Returning false means onRebind is not called for later binds.
            return false;
        }
    }

    /**
     * The lifecycle hooks below only log.
     */
    private void onCreate()
    {
        Log.d(this, "onCreate");            
    }
    
    private void onDestroy()
    {
        Log.d(this, "onDestroy");            
    }
    
    private void onTrimMemory(int level)
    {
        Log.d(this, "onTrimMemory:%d", Log.wrap(level));            
    }
    
    private void onTaskRemoved(Intent i)
    {
        Log.d(this, "onTaskRemoved: %s", Log.wrap(i));            
    }

    private void onServiceConnected(Swirl.Service service)
    {
        Log.d(this, "onServiceConnected: %s", Log.wrap(service));            
    }

    private void onServiceDisconnected()
    {
        Log.d(this, "onServiceDisconnected");            
    }

    // event callbacks for subscribers
        
    @EventBus.Subscribe public void onLocationChange(Device.LocationChangedEvent e) 
    { 
        // History is kept only when location_history_max is above zero. The newest entry goes to
        // index 0 and the oldest are removed from the end; for example, with a maximum of 3 and
        // three stored, the insert makes 4 and one removal brings it back to 3.
        int history = Settings.getInt("location_history_max", 0);
        
        if (history > 0)
        {
        	ArrayList< Object > locations = Settings.getArrayList("location_history");
        	
        	locations.add(0, e.toJSON());
        	
        	while (locations.size() > history)
        	{
        	    locations.remove(locations.size() - 1);
        	}
    
        	Settings.putArrayList("location_history", locations);
        	// Committed on every accepted update.
        	Settings.commit();
        }
        
        // Runs on every location change, whether or not history is kept.
        API.getInstance().processDeferred();
        
        // When enabled, each location change resets the background timer.
        if (Settings.getBoolean("location_extends_background", false))
    	{
        	BackgroundMonitor.resetBackgroundTime();
    	}
    }
}
