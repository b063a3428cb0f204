/*
 * Adapts bus events to overridable callbacks. Each subscriber method unpacks an event's fields and
 * calls a protected hook that does nothing by default, so a subclass overrides only the hooks it
 * needs and registers through Swirl.addListener. Hooks share names with the subscriber methods but
 * take different parameter types, so overload resolution routes each call to the hook.
 */
package com.briveto;

import java.util.Set;

public class SwirlListener 
{      
    @EventBus.Subscribe  
    public void onLocationChange(Device.LocationChangedEvent e) 
    { 
        // Passes only the Location held by the event.
        onLocationChange(e.getLocation()); 
    }
    
    @EventBus.Subscribe  
    public void onNearbyMessage(NearbyManager.NearbyMessage e) 
    { 
        // The hook gets the content as raw bytes, plus the signal strength value.
        onNearbyMessage(e.manager, e.namespace, e.type, e.content, e.rssi); 
    }
    
    @EventBus.Subscribe  
    public void onBeaconResolve(BeaconManager.BeaconResolveEvent e) 
    { 
        onResolveBeacon(e.manager, e.beacon); 
    }
    
    @EventBus.Subscribe  
    public void onBeaconEnter(BeaconManager.BeaconEnterEvent e) 
    { 
        onEnterBeacon(e.manager, e.beacon); 
    }
    
    @EventBus.Subscribe  
    public void onBeaconDwell(BeaconManager.BeaconDwellEvent e) 
    { 
        onDwellBeacon(e.manager, e.beacon); 
    }
    
    @EventBus.Subscribe  
    public void onBeaconExit(BeaconManager.BeaconExitEvent e) 
    { 
        onExitBeacon(e.manager, e.beacon); 
    }
    
    @EventBus.Subscribe  
    public void onBeaconNearest(BeaconManager.BeaconNearestEvent e) 
    { 
        onChangeNearestBeacon(e.manager, e.beacon); 
    }
    
    @EventBus.Subscribe  
    public void onWifiEnter(WifiManager.WifiEnterEvent e) 
    { 
        onEnterWifi(e.manager, e.wifi); 
    }
    
    @EventBus.Subscribe  
    public void onWifiExit(WifiManager.WifiExitEvent e) 
    { 
        onExitWifi(e.manager, e.wifi); 
    }
    
    @EventBus.Subscribe  
    public void onRegionsChanged(RegionManager.RegionsChangedEvent e) 
    { 
        // Entered and exited regions arrive as separate sets.
        onRegionsChanged(e.manager, e.entered, e.exited); 
    }
    
    @EventBus.Subscribe  
    public void onBeginVisit(VisitManager.BeginVisitEvent e) 
    { 
        onBeginVisit(e.manager, e.visit); 
    }
    
    @EventBus.Subscribe  
    public void onDwellVisit(VisitManager.DwellVisitEvent e) 
    { 
        onDwellVisit(e.manager, e.visit); 
    }
    
    @EventBus.Subscribe  
    public void onEndVisit(VisitManager.EndVisitEvent e) 
    { 
        onEndVisit(e.manager, e.visit); 
    }
    
    @EventBus.Subscribe  
    public void onReceiveContentURL(ContentManager.ReceiveContentURLEvent e) 
    { 
        onReceiveContentURL(e.manager, e.content); 
    }
    
    @EventBus.Subscribe  
    public void onReceiveContentView(ContentManager.ReceiveContentViewEvent e) 
    { 
        onReceiveContentView(e.manager, e.content); 
    }
    
    @EventBus.Subscribe  
    public void onReceiveContentCustom(ContentManager.ReceiveContentCustomEvent e) 
    { 
        // The event's completion object is passed through unchanged to the hook.
        onReceiveContentCustom(e.manager, e.content, e.completion); 
    }
    
    @EventBus.Subscribe  
    public void onStatusChange(Swirl.StatusChangedEvent e) 
    { 
        // Status is the bitmask from Swirl, so device-availability changes arrive here as well as
        // lifecycle changes.
        onStatusChange(e.status); 
    }
    
    @EventBus.Subscribe  
    public void onError(Swirl.ErrorEvent e) 
    { 
        // Called only while the status error bit is set and the stored code is nonzero.
        onError(e.error); 
    }
    
    @EventBus.Subscribe  
    public void onStarted(Swirl.StartedEvent e) 
    { 
        onStarted(); 
    }
    
    // callbacks
    
    protected void onStatusChange(int status) { }
    /**
     * Runs after a successful start, once the managers are started and the status is RUNNING.
     */
    protected void onStarted() { }
    protected void onError(int error) { }
    
    protected void onLocationChange(android.location.Location l)  { }
    protected void onResolveBeacon(BeaconManager m, Beacon beacon) { }
    protected void onEnterBeacon(BeaconManager m, Beacon beacon) { }
    protected void onChangeNearestBeacon(BeaconManager m, Beacon beacon) { }
    protected void onDwellBeacon(BeaconManager m, Beacon beacon) { }
    protected void onExitBeacon(BeaconManager m, Beacon beacon) { }
    protected void onEnterWifi(WifiManager m, WifiInfo wifi) { }
    protected void onExitWifi(WifiManager m, WifiInfo wifi) { }
    protected void onRegionsChanged(RegionManager m, Set< Region > entered, Set< Region > exited) { }
    protected void onNearbyMessage(NearbyManager m, String namespace, String type, byte[] content, int rssi)  { }
    protected void onBeginVisit(VisitManager m, Visit visit) { }
    protected void onDwellVisit(VisitManager m, Visit visit) { }
    protected void onEndVisit(VisitManager m, Visit visit) { }
    protected void onReceiveContentURL(ContentManager m, Content content) { }
    protected void onReceiveContentView(ContentManager m, Content content) { }
    /**
     * Overrides receive the same completion object that was carried by the event.
     */
    protected void onReceiveContentCustom(ContentManager m, Content content, Completion complete) { }
}
